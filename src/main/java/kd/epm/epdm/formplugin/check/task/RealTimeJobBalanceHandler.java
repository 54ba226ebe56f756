/*
 * Computes balances for every check template over the caller's organizations as a scheduled task.
 * It restores the caller's request context, deserializes a CheckParam and drops organizations
 * whose number (p2) repeats. It then hands the organization list to batchConsume in batches of the
 * scene's work_area_size, creating one task node per template and batch.
 * CheckCommonServiceHelper.batchRunOrgOrientGraphTaskNode runs the nodes on the EPML_CHECK_BC
 * pool; each node sends a narrowed parameter object to the balance service and adds one
 * CheckResult to a shared list. The results are merged with the parameter tip and fed back as
 * custom data with the total and success count.
 */
package kd.epm.epdm.formplugin.check.task;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.check.model.orgstruct.BalanceOrgOrientGraphTaskNode;
import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.business.check.servicehelper.CheckCommonServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckMsServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.common.check.model.CheckResult;
import kd.epm.epdm.common.thread.EpmlThreadPoolDefEnum;

/**
 * @Description 实时计算余额提交型任务
 */
public class RealTimeJobBalanceHandler extends AbstractTask {

    /**
     * Key under which the serialized CheckParam arrives in paramMap.
     */
    public static final String PARAM_CHECKPARAM = "checkparam";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        // Runs first so the service calls below carry the caller's client, organization and login
        // IP.
        requestContextWrapper(requestContext, paramMap);
        feedbackProgress(0, ResManager.loadKDString("开始执行任务", "RealTimeJobBalanceHandler_1", "epm-epml-formplugin"), null);
        CheckParam checkParam = ObjectSerialUtil.deSerializedBytes((String) paramMap.get(PARAM_CHECKPARAM));
        Set<String> orgNums = new HashSet<>(checkParam.getMyOrgList().size());
        // HashSet.add returns false for a number already seen, so only the first pair per p2
        // survives: [(1,"A"),(2,"A"),(3,"B")] becomes [(1,"A"),(3,"B")]; this must precede the
        // count and the grouping.
        checkParam.getMyOrgList().removeIf(orgPair -> !orgNums.add(orgPair.p2));


        // 要执行的任务：每个对账模板按工作区大小对组织分组
        Integer count = checkParam.getMyOrgList().size() * checkParam.getCheckTmplList().size();
        // The progress total is organizations times templates: 12 organizations and 3 templates
        // give 36, whatever the number of nodes.
        Deque<BalanceOrgOrientGraphTaskNode> toRunTaskNodeDeque = new ArrayDeque<>(count);
        // Batch size for the organization list, read from the balance configuration of the scene
        // whose id is checkScenario.p1.
        int work_area_size = CheckSceneServiceHelper.getSceneBLConfig(checkParam.getCheckScenario().p1)
                .getInteger("work_area_size");

        for (Pair<Long, String> checkTpml : checkParam.getCheckTmplList()) {
            BatchProcessHelper.batchConsume(checkParam.getMyOrgList(), work_area_size, groupMyOrgPair -> {
                toRunTaskNodeDeque.add(new BalanceOrgOrientGraphTaskNode(groupMyOrgPair, checkTpml));
            });
        }
        // Copy-on-write because node callbacks add results from pool threads.
        List<CheckResult> orgCheckResultList = new CopyOnWriteArrayList<>();
        int successCount = CheckCommonServiceHelper.batchRunOrgOrientGraphTaskNode(EpmlThreadPoolDefEnum.EPML_CHECK_BC, toRunTaskNodeDeque
                , taskNode -> {
                    // Nodes of any other type produce no result.
                    if (taskNode instanceof BalanceOrgOrientGraphTaskNode) {
                        BalanceOrgOrientGraphTaskNode mergeOrgNode = (BalanceOrgOrientGraphTaskNode) taskNode;
                        CheckResult checkResult = CheckResult.of();
                        try {
                            // 构造请求，组织-模板
                            CheckParam copyParam = checkParam.getCopyParam();
                            copyParam.setMyOrgList(new ArrayList<>(mergeOrgNode.getOrgPairList()));
                            copyParam.setCheckTmplList(Collections.singletonList(mergeOrgNode.getCheckTpml()));


                            String result = CheckMsServiceHelper.invokeBalanceService(ObjectSerialUtil.toByteSerialized(copyParam));
                            // An empty reply leaves the empty CheckResult created above, so the
                            // node still contributes a result.
                            if (!StringUtils.isEmpty(result)) {
                                checkResult = ObjectSerialUtil.deSerializedBytes(result);
                            }
                        }
                        catch (Throwable t) {
                            // Catching Throwable keeps one failing node from stopping the others;
                            // the error names the template (p2) and the cause.
                            checkResult.addError(String.format(ResManager.loadKDString("对账模板%1$s生成余额失败，失败原因为%2$s。", "RealTimeJobBalanceHandler_3", "epm-epml-formplugin")
                                    , mergeOrgNode.getCheckTpml().p2
                                    , ThrowableHelper.toString(t)));
                        }
                        finally {
                            // Runs on success and on failure, so each handled node adds exactly
                            // one result.
                            orgCheckResultList.add(checkResult);
                        }
                    }
                }, progress -> {
                    // A null progress is reported as complete, i.e. 100 percent.
                    if (progress == null) {
                        updateProgress(count, count);
                    }
                    else {
                        updateProgress(count, progress);
                    }
                },
                progress -> isStop());
        CheckResult checkResult = CheckResult.of();
        checkResult.addTip(checkParam.getTip());
        // The merge happens only after the batch run has returned.
        orgCheckResultList.forEach(checkResult::append);
        // 返回结果信息
        Map<String, Object> customData = new LinkedHashMap<>(16);
        customData.put("count", count);
        customData.put("successCount", successCount);
        // The merged result travels serialized, the same way CheckParam arrived.
        customData.put("checkResult", ObjectSerialUtil.toByteSerialized(checkResult));
        feedbackCustomdata(customData);
        feedbackProgress(100, ResManager.loadKDString("执行任务完成", "RealTimeJobBalanceHandler_2", "epm-epml-formplugin"), null);
    }

    private void updateProgress(Integer count, Integer progress) {
        // Multiplying by 100d forces floating-point division before flooring: progress 7 of count
        // 20 gives floor(35.0) = 35.
        feedbackProgress((int) Math.floor(progress * 100d / count),
                ResManager.loadKDString("余额计算中...", "RealTimeJobBalanceHandler_4", "epm-epml-formplugin"), null);
    }


    /**
     * Copies client, organization id and login IP from the serialized context under
     * "requestContext" onto the current context, only where they are non-empty or non-zero, then
     * installs it with RequestContext.set; without that key nothing changes.
     */
    public static void requestContextWrapper(RequestContext requestContext, Map<String, Object> params) {
        if (params.get("requestContext") != null) {
            RequestContext orginalRequestContext = ObjectSerialUtil.deSerializedBytes((String) params.get("requestContext"));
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
