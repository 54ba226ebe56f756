/*
 * Runs a background task that generates eliminations for every effective pairing of a check
 * template with an elimination template. Each check template id is paired with each elim id, and
 * only the pairs the scene's assignment record marks as effective become task nodes. The nodes go
 * to a batch runner on the shared thread pool, which reports progress and polls for a stop. Each
 * node serializes a parameter map, calls the elimination service, and stores one result in a
 * thread-safe list. After the batch, the results are merged under the parameter's tip and sent as
 * custom data, followed by 100% progress.
 */
package kd.epm.epdm.formplugin.check.task;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.check.model.elim.CheckElimParam;
import kd.epm.epdm.business.check.model.elim.ElimAssignRecord;
import kd.epm.epdm.business.check.model.elim.ElimTmpl;
import kd.epm.epdm.business.check.model.orgstruct.ElimOrgOrientGraphTaskNode;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.business.check.servicehelper.CheckCommonServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckElimServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckMsServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckTmplHelper;
import kd.epm.epdm.common.check.model.CheckResult;

public class RealTimeJobElimHandler extends AbstractTask {
    /**
     * Keys of the map sent to the elimination service. The node code builds that map with the same
     * literal strings, so a key renamed here must also be renamed there.
     */
    public static final String PARAM_ELIMPARAM = "elimparam";
    public static final String PARAM_SCENE = "scene";
    public static final String PARAM_ORGSTRUCTPLAN = "orgStructPlan";
    public static final String PARAM_PERIOD = "period";
    public static final String PARAM_CHECKTMPLID = "checkTmplId";
    public static final String PARAM_ELIMTMPLID = "elimTmplId";
    public static final String PARAM_ORGSIMPLE = "orgSimple";
    public static final String PARAM_MERGEORGS = "MergeOrgs";

    public RealTimeJobElimHandler() {
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        // The task parameter must hold a serialized CheckElimParam string under the elimparam key.
        CheckElimParam checkParam = (CheckElimParam) ObjectSerialUtil.deSerializedBytes((String) paramMap.get(PARAM_ELIMPARAM));

        this.feedbackProgress(0, ResManager.loadKDString("开始执行任务", "RealTimeJobElimHandler_1", "epm-epml-formplugin"), null);

        ElimAssignRecord elimAssignRecord = CheckElimServiceHelper.getElimAssignRecord(checkParam.getSceneId());

        // The full product of the two id lists, not the number of effective pairs: 3 check
        // templates and 4 elim templates give 12 even if only 5 pairs run. It sets the deque
        // capacity, the progress denominator and the reported count.
        int count = checkParam.getCheckTmplIds().size() * checkParam.getElimIds().size();
        Deque<ElimOrgOrientGraphTaskNode> toRunTaskNodeDeque = new ArrayDeque<>(count);
        for (Long checkTmplId : checkParam.getCheckTmplIds()) {
            for (Long elimId : checkParam.getElimIds()) {
                // Pairs the assignment record does not mark as effective are dropped here and
                // never reach the service.
                if (elimAssignRecord.isEffectRecord(elimId, checkTmplId)) {
                    toRunTaskNodeDeque.add(new ElimOrgOrientGraphTaskNode(checkTmplId, elimId));
                }
            }
        }
        // Nodes may run on several pool threads at once, and each adds its result here, so the
        // list must tolerate concurrent adds.
        List<CheckResult> orgCheckResultList = new CopyOnWriteArrayList<>();
        int successCount = CheckCommonServiceHelper.batchRunOrgOrientGraphTaskNode(
                EpbsThreadPoolDefEnum.EPBS_COMMON,
                toRunTaskNodeDeque,
                taskNode -> {
                    // A node of any other type is skipped and adds no result.
                    if (taskNode instanceof ElimOrgOrientGraphTaskNode) {
                        ElimOrgOrientGraphTaskNode mergeOrgNode =
                                (ElimOrgOrientGraphTaskNode) taskNode;
                        CheckResult nodeResult = CheckResult.of();
                        // Both templates are loaded outside the try because the catch needs their
                        // numbers and names for its message.
                        ElimTmpl elimInfo = CheckElimServiceHelper.loadElimTmpl(mergeOrgNode.getElimTpmlId());
                        CheckTmpl checkTmpl = CheckTmplHelper.getCheckTmpl(mergeOrgNode.getCheckTpmlId());
                        try {
                            Map<String, Object> excuteParams = new HashMap<>(16);
                            excuteParams.put("scene", checkParam.getSceneId());
                            excuteParams.put("checkTmplId", mergeOrgNode.getCheckTpmlId());
                            excuteParams.put("elimTmplId", mergeOrgNode.getElimTpmlId());
                            excuteParams.put("orgStructPlan", checkParam.getOrgStructPlanId());
                            excuteParams.put("period", checkParam.getPeriod().p1);
                            excuteParams.put("orgSimple", checkParam.getOrgScope());
                            excuteParams.put("MergeOrgs", checkParam.getMergeOrgs());

                            String result = CheckMsServiceHelper.invokeElimService(
                                    ObjectSerialUtil.toByteSerialized(excuteParams));
                            // An empty reply adds nothing, so the node contributes an empty
                            // result.
                            if (!StringUtils.isEmpty(result)) {
                                nodeResult.append(
                                        (CheckResult) ObjectSerialUtil.deSerializedBytes(result));
                            }
                        } catch (Throwable t) {
                            nodeResult.addError(String.format(ResManager.loadKDString("对账模板（%1$s|%2$s）抵销模板(%3$s|%4$s)生成失败，失败原因为%5$s。",
                                    "RealTimeJobElimHandler_3", "epm-epml-formplugin"),
                                    checkTmpl.getNumber(),
                                    checkTmpl.getName(),
                                    elimInfo.getNumber(),
                                    elimInfo.getName(),
                                    ThrowableHelper.toString(t)));
                        } finally {
                            // Runs on success and on failure, so every node of this type adds
                            // exactly one result.
                            orgCheckResultList.add(nodeResult);
                        }
                    }
                },
                progress -> {
                    // A null progress is taken as completion and reported as count of count, which
                    // is 100%.
                    if (progress == null) {
                        updateProgress(count, count);
                    } else {
                        // Otherwise progress is the number of finished nodes, for example 3 of 12
                        // gives 25%.
                        updateProgress(count, progress);
                    }
                },
                progress -> this.isStop());

        CheckResult checkResult = CheckResult.of();
        // The parameter's tip is added first, so it comes before the per-node results in the
        // merged result.
        checkResult.addTip(checkParam.getTip());
        orgCheckResultList.forEach(checkResult::append);

        Map<String, Object> customData = new LinkedHashMap<>();
        customData.put("count", count);
        customData.put("successCount", successCount);
        customData.put("checkResult", ObjectSerialUtil.toByteSerialized(checkResult));
        this.feedbackCustomdata(customData);
        this.feedbackProgress(100, ResManager.loadKDString("执行任务完成", "RealTimeJobElimHandler_2", "epm-epml-formplugin"), null);
    }

    /**
     * Integer percent rounded down, for example 5 finished of 12 gives floor(41.67) = 41.
     */
    private void updateProgress(int count, Integer progress) {
        this.feedbackProgress((int) Math.floor((progress * 100.0) / count), ResManager.loadKDString("生成抵销中...", "RealTimeJobElimHandler_4", "epm-epml-formplugin"), null);
    }
}
