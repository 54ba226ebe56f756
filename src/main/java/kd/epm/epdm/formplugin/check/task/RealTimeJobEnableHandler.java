/*
 * Enables or disables check scenarios in parallel. The flag and the scenario ids come from the
 * parameter map, and each id becomes a runnable on the shared thread pool. A success raises a
 * shared counter and reports progress. A failure records a message carrying the scenario's name,
 * or its id when the name cannot be loaded. The totals and the joined errors are then sent as
 * custom data, with a final progress equal to the success share.
 */
package kd.epm.epdm.formplugin.check.task;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.di.util.CollectionUtil;

public class RealTimeJobEnableHandler extends AbstractTask {
    public static final String PARAM_PKIDS = "pkids";
    public static final String PARAM_ISENABLE = "isenable";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        // 启用的实体没有指定，使用scenario
        OperationContext context = OperationContext.get();
        // The form id is set only when an operation context exists for this thread.
        if (context != null) {
            context.setFormId("epml_checkscenario");
        }

        // The flag must be present as a Boolean, because the cast unboxes it.
        boolean isenable = (boolean) paramMap.get(PARAM_ISENABLE);
        Collection<Long> pkIds = (Collection<Long>) paramMap.get(PARAM_PKIDS);
        // A null or empty collection ends the task with no progress or custom data. This also
        // keeps count above zero for the divisions below.
        if (CollectionUtil.isEmpty(pkIds)) {
            return;
        }
        int count = pkIds.size();
        // Atomic because the runnables raise it from pool threads.
        AtomicInteger successCount = new AtomicInteger();

        // 开始
        this.feedbackProgress(0, ResManager.loadKDString("开始执行任务", "RealTimeJobEnableHandler_1", "epm-epml-formplugin"), null);
        List<String> errorMsgList = new CopyOnWriteArrayList<>();
        // The totals read after this call depend on it returning only after the submitted
        // runnables have finished.
        ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_COMMON).batchExecute4Await(pkIds
                .stream().<Runnable>map(pkId -> () -> {
                    try {
                        // Progress is successes times 100, divided by count in integer arithmetic,
                        // so 2 of 3 gives 66.
                        SceneInfo sceneInfo = CheckSceneServiceHelper.enableSceneInfo(pkId, isenable);
                        // 进度数不精确
                        feedbackProgress(successCount.incrementAndGet() * 100 / count,
                                String.format(ResManager.loadKDString("%s启用完成", "RealTimeJobEnableHandler_2", "epm-epml-formplugin"), sceneInfo.getName()),
                                null);
                    } catch (Throwable t) {
                        // Reloaded only to get the name. If this load throws or finds nothing, the
                        // id stands in for the name.
                        String sceneName = String.valueOf(pkId);
                        try {
                            SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(pkId);
                            if (sceneInfo != null) {
                                sceneName = sceneInfo.getName();
                            }
                        } catch (Throwable loadError) {
                            // keep the id as the name
                        }
                        // Failures do not raise successCount, so they leave the progress lower.
                        errorMsgList.add(String.format(ResManager.loadKDString("%1$s启用失败，失败原因为%2$s。", "RealTimeJobEnableHandler_3", "epm-epml-formplugin"), sceneName,
                                ThrowableHelper.toString(t)));
                    }
                })
                .collect(Collectors.toList()));
        Map<String, Object> customData = new LinkedHashMap<>();
        customData.put("count", count);
        customData.put("successCount", successCount.get());
        if (!errorMsgList.isEmpty()) {
            // The key appears only when some scenario failed, with one message per line joined by
            // CRLF.
            customData.put("errormsg", String.join("\r\n", errorMsgList));
        }
        this.feedbackCustomdata(customData);
        // The final percent is the success share, so it stays below 100 when any scenario fails,
        // for example 75 for 3 of 4.
        this.feedbackProgress(successCount.get() * 100 / count, ResManager.loadKDString("执行任务完成", "RealTimeJobEnableHandler_4", "epm-epml-formplugin"), null);
    }
}
