/*
 * Withdraws elimination entries that were already pushed. The serialized parameter gives the org
 * structure plan, whose period mapping resolves the fiscal year and period. The requested entry
 * ids are then filtered to the ones in pushed status and passed to the microservice chosen by the
 * plan's app type. The withdrawn count starts at the number of those entries and is lowered for
 * failures the service reports. Tips and errors are gathered into one CheckResult, which is sent
 * as custom data and also summarised in a notice to the current user.
 */
package kd.epm.epdm.formplugin.check.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.check.factory.CheckCommonFactory;
import kd.epm.epdm.business.check.model.elim.CheckElimEntryParam;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.orgstruct.QueryMemberDTO;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.OrgStructPlanHelper;
import kd.epm.epdm.business.di.util.CollectionUtil;
import kd.epm.epdm.common.check.enums.CheckElimPushStatusEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.model.CheckResult;
import kd.epm.epdm.common.check.util.MessageUtil;

public class RealTimeJobElimPushEntryHandler extends AbstractTask {
    /**
     * Key under which the task parameter holds a serialized CheckElimEntryParam string.
     */
    public static final String PARAM = "param";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        // Holds the number of entries withdrawn without error. The same value is reported as both
        // count and successCount.
        AtomicInteger count = new AtomicInteger(0);
        this.feedbackProgress(0, ResManager.loadKDString("开始执行任务", "RealTimeJobElimPushEntryHandler_1", "epm-epml-formplugin"), null);
        CheckResult checkResult = CheckResult.of();
        // The try also covers deserialization, so any failure becomes an error in checkResult. The
        // finally reports 100% even on the early exits below.
        withdraw: try {
            CheckElimEntryParam checkParam = (CheckElimEntryParam) ObjectSerialUtil.deSerializedBytes((String) paramMap.get(PARAM));
            OrgStructPlan orgStructPlan = OrgStructPlanHelper.getOrgStruct(checkParam.getOrgStructPlanId());
            if (orgStructPlan == null) {
                checkResult.addError(ResManager.loadKDString("组织架构方案为空。", "RealTimeJobElimPushEntryHandler_2", "epm-epml-formplugin"));
                // Leaving the try here runs the finally block, then the custom data and the
                // notice below are sent.
                break withdraw;
            }
            // The mapping is looked up by the second part of the period pair. A hit gives the
            // fiscal year as p1 and the period as p2, and both must be non-empty.
            Pair<String, String> yearPeriodPair = OrgStructPlanHelper.getPeriodMapping(orgStructPlan).get(checkParam.getPeriod().p2);
            if (yearPeriodPair == null || StringUtils.isEmpty(yearPeriodPair.p1) || StringUtils.isEmpty(yearPeriodPair.p2)) {
                checkResult.addError(ResManager.loadKDString("会计期间无法解析出具体财年期间，请检查期间映射配置。", "RealTimeJobElimPushEntryHandler_3", "epm-epml-formplugin"));
                break withdraw;
            }
            // 组装参数
            QueryMemberDTO queryMemberDTO = OrgStructPlanHelper.buildQueryMemberDTO(orgStructPlan, yearPeriodPair.p1, yearPeriodPair.p2, "A");

            List<Long> entryIds = new ArrayList<>(16);
            // 已推送并且被方案选中
            QFBuilder qfBuilder = new QFBuilder("id", "in", checkParam.getNeedPushElimEntryIds());
            qfBuilder.and("pushstatus", "=", CheckElimPushStatusEnum.PUSHED.getStatus());
            // Ids are converted to Long and deduplicated, so the count below is a count of
            // distinct entries.
            entryIds.addAll(CheckDBServiceHelper.queryPrimaryKeys(checkParam.getSceneId(), CheckMainModelTypeEnum.ELIMINATE,
                            qfBuilder.getFilters()).stream()
                    .map(IDUtils::toLong2)
                    .distinct()
                    .collect(Collectors.toList()));
            // When nothing matches, only a tip is recorded, the service is not called, and the
            // count stays 0.
            if (CollectionUtil.isEmpty(entryIds)) {
                checkResult.addTip(ResManager.loadKDString("不存在方案已启用且状态为已推送的分录。",
                        "RealTimeJobElimPushEntryHandler_4", "epm-epml-formplugin"));
            } else {
                checkResult.addTip(checkParam.getTip());
                // Set before the call. Errors returned by the service lower it; a thrown
                // exception resets it.
                count.set(entryIds.size());
                Map<String, Object> createParam = MapInitHelper.ofMap(
                        "elimEntryIds", entryIds,
                        "sceneId", checkParam.getSceneId());
                // The service implementation is picked by the app type of the plan.
                OperationResult result = CheckCommonFactory.getMsService(orgStructPlan.getAppType())
                        .invokeBackAdjustEntry(queryMemberDTO, createParam);
                // A non-empty overall message is recorded as an error. If no per-entry errors come
                // with it, the whole batch counts as failed.
                if (!StringUtils.isEmpty(result.getMessage())) {
                    checkResult.addError(result.getMessage());
                    if (result.getAllErrorInfo().isEmpty()) {
                        count.set(0);
                    }
                }
                result.getAllErrorInfo().forEach(error -> checkResult.addError(error.getMessage()));
                // One is subtracted per distinct failing primary key. For example, 10 entries with
                // two errors on key A and one on key B give 10 − 2 = 8.
                count.addAndGet(-(int) result.getAllErrorInfo().stream().map(error -> error.getPkValue()).distinct().count());
            }
        } catch (Throwable t) {
            count.set(0);
            checkResult.addError(String.format(ResManager.loadKDString("抵销失败，失败原因为%1$s。",
                    "RealTimeJobElimPushEntryHandler_6", "epm-epml-formplugin"), ThrowableHelper.toString(t)));
        } finally {
            this.feedbackProgress(100, ResManager.loadKDString("执行任务完成", "RealTimeJobElimPushEntryHandler_7", "epm-epml-formplugin"), null);
        }
        Map<String, Object> customData = new LinkedHashMap<>();
        customData.put("count", count.get());
        customData.put("successCount", count.get());
        customData.put("checkResult", ObjectSerialUtil.toByteSerialized(checkResult));
        this.feedbackCustomdata(customData);
        String title = ResManager.loadKDString("凭证池对账消息通知", "RealTimeJobElimPushEntryHandler_8", "epm-epml-formplugin");
        // The notice shows the withdrawn count and the result's message text, or a fixed
        // placeholder when that text is empty.
        String msgContent = String.format(ResManager.loadKDString("撤回抵销分录完成，共成功撤回%1$s条，执行日志：%2$s。",
                "RealTimeJobElimPushEntryHandler_9", "epm-epml-formplugin"), count.get(),
                StringUtils.isEmpty(checkResult.getMessageText()) ?
                        ResManager.loadKDString("无", "RealTimeJobElimPushEntryHandler_10", "epm-epml-formplugin") : checkResult.getMessageText());
        // The recipient is the user of the current request context, obtained here rather than from
        // the requestContext argument.
        MessageUtil.sendNoticeMessage(title, msgContent, Lists.newArrayList(RequestContext.getOrCreate().getCurrUserId()), null);
    }
}
