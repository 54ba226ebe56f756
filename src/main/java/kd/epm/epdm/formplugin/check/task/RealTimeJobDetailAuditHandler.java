/*
 * Processes real-time check differences in batches for a list of detail ids as a scheduled task.
 * It queries the scene's detail rows in id slices sized from the orm.opt.in.maxsize system
 * property, sorted by mainrecord, and packs each (mainrecord, id) pair into
 * BatchAuditOrgOrientGraphTaskNode batches. A new batch starts only at a mainrecord change once
 * the current one's process value exceeds 10000. The nodes run on EPML_CHECK_COMMON through
 * batchRunOrgOrientGraphTaskNode; each calls the batch audit service with its head and row id sets
 * plus the scene, difference, period and isAudit values. Their results are merged into one
 * CheckResult and fed back with the detail count.
 */
package kd.epm.epdm.formplugin.check.task;

import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.orgstruct.BatchAuditOrgOrientGraphTaskNode;
import kd.epm.epdm.business.check.servicehelper.CheckCommonServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckMsServiceHelper;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.model.CheckResult;
import kd.epm.epdm.common.thread.EpmlThreadPoolDefEnum;

/**
 * @Description 批量处理实时差异
 */
public class RealTimeJobDetailAuditHandler extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        long sceneId = IDUtils.toLong2(paramMap.get("sceneId"));
        long diffId = IDUtils.toLong2(paramMap.get("diffId"));
        long periodId = IDUtils.toLong2(paramMap.get("periodId"));
        // Copied into an ArrayList so subList can slice it below.
        List<Long> detailIds = new ArrayList<>((Collection<Long>) paramMap.get("detailIds"));
        feedbackProgress(0, ResManager.loadKDString("开始执行任务", "RealTimeJobDetailAuditHandler_1", "epm-epml-formplugin"), null);
        Deque<BatchAuditOrgOrientGraphTaskNode> toRunTaskNodeDeque = new ArrayDeque<>(16);
        // The batch currently being filled; it is queued when a split happens or after the loop.
        BatchAuditOrgOrientGraphTaskNode batchAuditOrgOrientGraphTaskNode = new BatchAuditOrgOrientGraphTaskNode();
        // Carries the last main record across slices; the first row is compared against 0.
        long mainrecord = 0;
        CheckBizModelQueryParam queryParam = new CheckBizModelQueryParam(sceneId, CheckMainModelTypeEnum.CHECKDETAIL);
        queryParam.setSelectFieldKeys(Sets.newHashSet("mainrecord", "id"));
        // The sort applies within each slice's query, keeping rows of one main record adjacent
        // there.
        queryParam.setOrderBy("mainrecord");

        // Slice length is one below the property value; if the property is 1000, slices hold 999
        // ids.
        int maxsize = Integer.getInteger("orm.opt.in.maxsize") - 1;
        int startIndex = 0;
        int endIndex;
        while (startIndex < detailIds.size()) {
            endIndex = startIndex + maxsize;
            // Clips the last slice: 2500 ids with maxsize 999 give [0,999), [999,1998) and
            // [1998,2500).
            if (endIndex > detailIds.size()) {
                endIndex = detailIds.size();
            }

            // The same query parameter is reused, its filter replaced per slice.
            queryParam.setFilters(new QFBuilder("id", "in", detailIds.subList(startIndex, endIndex)).getFilters());

            // try-with-resources closes each slice's DataSet before the next query.
            try (DataSet queryDataSet = CheckDBServiceHelper.queryDataSet(queryParam)) {
                while (queryDataSet.hasNext()) {
                    Row row = queryDataSet.next();
                    // Splitting only when the main record changes keeps consecutive details of one
                    // main record in the same batch, even past 10000.
                    if (mainrecord != row.getLong("mainrecord")) {
                        // 主记录变化且当前批次已超上限时，另起一批
                        if (batchAuditOrgOrientGraphTaskNode.getProcess() > 10000) {
                            toRunTaskNodeDeque.add(batchAuditOrgOrientGraphTaskNode);
                            batchAuditOrgOrientGraphTaskNode = new BatchAuditOrgOrientGraphTaskNode();
                        }
                    }
                    mainrecord = row.getLong("mainrecord");
                    // Records both the head (main record) id and the detail id in the batch.
                    batchAuditOrgOrientGraphTaskNode.addRecordId(mainrecord, row.getLong("id"));
                }
            }

            startIndex = endIndex;
        }
        // Queues the batch still being filled; if no split happened it is the only batch, and with
        // no ids it is queued empty.
        if (!toRunTaskNodeDeque.contains(batchAuditOrgOrientGraphTaskNode))
            toRunTaskNodeDeque.add(batchAuditOrgOrientGraphTaskNode);

        // Copy-on-write because node callbacks add results from pool threads.
        List<CheckResult> orgCheckResultList = new CopyOnWriteArrayList<>();
        int successCount = CheckCommonServiceHelper.batchRunOrgOrientGraphTaskNode(EpmlThreadPoolDefEnum.EPML_CHECK_COMMON
                , toRunTaskNodeDeque
                , taskNode -> {
                    // Nodes of any other type produce no result.
                    if (taskNode instanceof BatchAuditOrgOrientGraphTaskNode) {
                        CheckResult checkResult = CheckResult.of();
                            try {
                                // 构造入参
                                Map<String, Object> excuteParams = new HashMap<>(16);
                                excuteParams.put("headIds", ((BatchAuditOrgOrientGraphTaskNode) taskNode).getHeadIdSet());
                                excuteParams.put("detailIds", ((BatchAuditOrgOrientGraphTaskNode) taskNode).getRowIdSet());
                                excuteParams.put("sceneId", sceneId);
                                excuteParams.put("diffId", diffId);
                                // isAudit is passed through from paramMap unchanged and
                                // unconverted.
                                excuteParams.put("isAudit", paramMap.get("isAudit"));
                                excuteParams.put("periodId", periodId);
                                String result = CheckMsServiceHelper.invokeBatchAuditService(excuteParams);
                                // An empty reply leaves the empty result, which is still added in
                                // finally.
                                if (!StringUtils.isEmpty(result)) {
                                    checkResult.append(ObjectSerialUtil.deSerializedBytes(result));
                                }
                            } catch (Throwable t) {
                                // Catching Throwable keeps other batches running; the cause text
                                // goes into the error.
                                checkResult.addError(String.format(ResManager.loadKDString("批量差异处理失败，失败原因为%1$s。", "RealTimeJobDetailAuditHandler_2", "epm-epml-formplugin"),
                                        ThrowableHelper.toString(t)));
                            }
                            finally {
                                // Runs on success and on failure, so each handled node adds
                                // exactly one result.
                                orgCheckResultList.add(checkResult);
                            }
                    }
                }, progress -> {
                    if (progress == null) {
                        // A null progress is reported as all details processed.
                        updateProgress(detailIds.size(), detailIds.size());
                    }
                    else {
                        // Progress is measured against the number of detail ids, not the number of
                        // batches.
                        updateProgress(detailIds.size(), progress);
                    }
                }
                , progress -> isStop());
        CheckResult checkResult = CheckResult.of();
        orgCheckResultList.forEach(checkResult::append);
        // 返回结果信息
        Map<String, Object> customData = new LinkedHashMap<>();
        // "count" here is the number of detail ids handed in.
        customData.put("count", detailIds.size());
        customData.put("successCount", successCount);
        customData.put("checkResult", ObjectSerialUtil.toByteSerialized(checkResult));
        feedbackCustomdata(customData);
        feedbackProgress(100, ResManager.loadKDString("执行任务完成", "RealTimeJobDetailAuditHandler_3", "epm-epml-formplugin"), null);     }

    private void updateProgress(int count, Integer progress) {
        // Percentage floored in floating point and the message shows the raw progress: 300 of 1200
        // gives 25 percent with 300 shown as processed.
        feedbackProgress((int) Math.floor(progress * 100d / count),
                String.format(ResManager.loadKDString("批量差异处理中，已处理%1$s条。", "RealTimeJobDetailAuditHandler_4"
                        , "epm-epml-formplugin"), progress), null);
    }
}
