/*
 * Runs a check as a scheduled task by calling the check service once per template on the
 * EPBS_COMMON pool. After restoring the request context and deserializing the CheckParam, it maps
 * each template to a Runnable that sends a parameter object narrowed to that template. The
 * Runnable appends the reply, or an error, to one shared CheckResult and reports progress. Once
 * batchExecute4Await returns, the template count, the success count and the serialized result are
 * fed back as custom data.
 */
package kd.epm.epdm.formplugin.check.task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.business.check.servicehelper.CheckMsServiceHelper;
import kd.epm.epdm.common.check.model.CheckResult;

/**
 * @Description 实时对账型任务
 */
public class RealTimeJobCheckHandler extends AbstractTask {
    /**
     * Key of the serialized CheckParam in paramMap.
     */
    public static final String PARAM_CHECKPARAM = "checkparam";
    /**
     * Key of the serialized caller context read by requestContextWrapper.
     */
    public static final String PARAM_REQCONTEXT = "requestContext";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {

        requestContextWrapper(requestContext, paramMap);
        CheckParam checkParam = ObjectSerialUtil.deSerializedBytes((String) paramMap.get(PARAM_CHECKPARAM));
        // Grows once per template whose call returned a non-empty reply without throwing.
        AtomicInteger successCount = new AtomicInteger();
        feedbackProgress(0, ResManager.loadKDString("开始执行任务", "RealTimeJobCheckHandler_1", "epm-epml-formplugin"), null);

        List<Pair<Long, String>> tmplist = checkParam.getCheckTmplList();
        // The number of templates is both the progress denominator and the reported "count".
        int count = tmplist.size();
        // One result shared by all Runnables; each appends its reply or error to it, seeded with
        // the parameter tip.
        CheckResult checkResult = CheckResult.of();
        checkResult.addTip(checkParam.getTip());
        ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_COMMON).batchExecute4Await(tmplist.stream().map(tmplPair -> (Runnable) () -> {
            try {
                // Every template reports a fixed 10 percent when it starts, whatever earlier
                // templates reported.
                feedbackProgress((int) (10), String.format(ResManager.loadKDString("对账方案%s对账中。", "RealTimeJobCheckHandler_6", "epm-epml-formplugin"),
                        tmplPair.p2), null);
                // 构造请求，组织-模板
                CheckParam copyParam = checkParam.getCopyParam();
                // Restricts the request to this single template.
                copyParam.setCheckTmplList(Collections.singletonList(tmplPair));
                String resultByte = CheckMsServiceHelper.invokeCheckService(ObjectSerialUtil.toByteSerialized(copyParam));
                // An empty reply is recorded as a failed template and skips the increment below.
                if (StringUtils.isEmpty(resultByte)) {
                    checkResult.addError(String.format(ResManager.loadKDString("对账方案%1$s对账失败。", "RealTimeJobCheckHandler_2", "epm-epml-formplugin"),
                            tmplPair.p2));
                    return;
                } else {
                    // 对账返回结果
                    CheckResult res = ObjectSerialUtil.deSerializedBytes(resultByte);
                    checkResult.append(res);
                }
                // Integer percentage of successes so far: the second success out of 3 templates
                // gives 200 / 3 = 66; failed templates never add, so the final 100 below closes
                // the progress.
                feedbackProgress((int) (successCount.incrementAndGet() * 100 / count), String.format(ResManager.loadKDString("对账方案%s对账完成。", "RealTimeJobCheckHandler_3", "epm-epml-formplugin"),
                        tmplPair.p2), null);
            } catch (Throwable t) {
                // Catching Throwable keeps other templates running; the template's name (p2) and
                // the cause go into the shared result.
                checkResult.addError(String.format(ResManager.loadKDString("对账方案%1$s对账失败，失败原因为%2$s。", "RealTimeJobCheckHandler_4", "epm-epml-formplugin")
                        , tmplPair.p2
                        , ThrowableHelper.toString(t)));
            }
        }).collect(Collectors.toList()));

        Map<String, Object> customData = new LinkedHashMap<>();
        customData.put("count", count);
        customData.put("successCount", successCount.get());
        customData.put("checkResult", ObjectSerialUtil.toByteSerialized(checkResult));
        feedbackCustomdata(customData);
        feedbackProgress(100, ResManager.loadKDString("执行任务完成", "RealTimeJobCheckHandler_5", "epm-epml-formplugin"), null);
    }


    /**
     * Same context restoration as in the balance task, keyed by PARAM_REQCONTEXT; missing, empty
     * or zero values leave the current context unchanged.
     */
    public static void requestContextWrapper(RequestContext requestContext, Map<String, Object> params) {
        if (params.get(RealTimeJobCheckHandler.PARAM_REQCONTEXT) != null) {
            RequestContext orginalRequestContext = ObjectSerialUtil.deSerializedBytes((String) params.get(RealTimeJobCheckHandler.PARAM_REQCONTEXT));
            if (!StringUtils.isEmpty(orginalRequestContext.getClient()))
                requestContext.setClient(orginalRequestContext.getClient());
            if (orginalRequestContext.getOrgId() != 0L)
                requestContext.setOrgId(orginalRequestContext.getOrgId());
            if (!StringUtils.isEmpty(orginalRequestContext.getLoginIP()))
                requestContext.setLoginIP(orginalRequestContext.getLoginIP());
            RequestContext.set(requestContext);
        }
    }
}
