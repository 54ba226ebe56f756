package kd.epm.epdm.business.check.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.elim.ElimAssignRecord;
import kd.epm.epdm.business.check.model.elim.ElimTmpl;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.common.check.enums.CheckElimPushStatusEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.ElimReportTypeEnum;

/**
 * Elimination templates (rows of epml_elinplan) and their catalogs (rows of epml_elimtmplcatalog, a
 * scenario's catalogs under one with parent 0), their assignment to the check templates of a scenario
 * (rows of epml_elimassign {checkscene, elimplan, checktmpl}), cached by scenario until cleared, and the
 * pushing of elimination entries to their target app through a collection (ETL) task.
 */
public class CheckElimServiceHelper {

    private static final String CACHE = "getElimAssignRecord.";

    private static final String TMPL_CACHE = "loadElimTmpl.";

    public static ElimAssignRecord getElimAssignRecord(long sceneId) {
        ElimAssignRecord cached = GlobalCacheServiceHelper.getTemporaryCache().get(CACHE + sceneId + ".");
        if (cached == null) {
            cached = new ElimAssignRecord();
            for (DynamicObject row : QueryServiceHelper.query("epml_elimassign", "elimplan,checktmpl", new QFilter("checkscene", "=", sceneId).toArray())) {
                cached.addRecord(row.getLong("elimplan"), row.getLong("checktmpl"));
            }
            GlobalCacheServiceHelper.getTemporaryCache().put(CACHE + sceneId + ".", cached);
        }
        return cached;
    }

    public static void clearElimAssignCache(long sceneId) {
        GlobalCacheServiceHelper.getTemporaryCache().invalidateStartsWithKey(CACHE + sceneId + ".");
    }

    /** The elimination template of the id, or null. */
    public static ElimTmpl loadElimTmpl(long elimId) {
        ElimTmpl cached = GlobalCacheServiceHelper.getTemporaryCache().get(TMPL_CACHE + elimId + ".");
        if (cached == null) {
            DynamicObject row = QueryServiceHelper.queryOne("epml_elinplan", "number,name", new QFilter("id", "=", elimId).toArray());
            if (row == null) {
                return null;
            }
            cached = new ElimTmpl(row.getString("number"), row.getString("name"));
            GlobalCacheServiceHelper.getTemporaryCache().put(TMPL_CACHE + elimId + ".", cached);
        }
        return cached;
    }

    /** Drops the cached elimination templates of the ids. */
    public static void clearElimInfoCache(long[] elimIds) {
        for (long elimId : elimIds) {
            GlobalCacheServiceHelper.getTemporaryCache().invalidateStartsWithKey(TMPL_CACHE + elimId + ".");
        }
    }

    /** Makes the scenario's root catalog (named as the scenario) when it has none. */
    public static void initRootNode(Long sceneId) {
        QFilter root = new QFilter("checkscenario", "=", sceneId).and("parent", "=", 0L);
        if (!QueryServiceHelper.exists("epml_elimtmplcatalog", root.toArray())) {
            DynamicObject scene = QueryServiceHelper.queryOne("epml_checkscenario", "name", new QFilter("id", "=", sceneId).toArray());
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epml_elimtmplcatalog");
            row.set("number", "root");
            row.set("name", scene == null ? "root" : scene.getString("name"));
            row.set("parent", 0L);
            row.set("checkscenario", sceneId);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /**
     * A collection task (a row of epdm_etl_task) that pushes the scenario's elimination entries: it reads
     * the entries model of the scenario (tartype "entries"); it has no steps yet. Returns its id.
     */
    public static EPDMDataResponse<Long> createEmptyEntryEtlTask(Long sceneId, Long orgStructPlanId, String number, Object name) {
        long source = CheckSceneServiceHelper.loadSceneRoute(sceneId).getElimRouteBean().getIscDataModelId();
        if (source == 0L) {
            return EPDMDataResponse.fail(400, ResManager.loadKDString("情景未启用抵销分录模型。", "CheckElimServiceHelper_1", "epm-epdm-business"));
        }
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("epdm_etl_task");
        task.set("number", number);
        task.set("name", name);
        task.set("tartype", "entries");
        task.set("datamodesrc", source);
        task.set("orgstructplan", orgStructPlanId);
        task.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{task});
        return EPDMDataResponse.success((Long) task.getPkValue());
    }

    /**
     * Pushes the entries: they (and their lines) take a new batch number, the task and the process and
     * become PUSHING; then the task is started with the batch's filter values (period, org structure plan,
     * batch, push status, lines only) and the values given. A task that does not start leaves them
     * PUSHERROR and is refused with its reason.
     */
    public static void pushEntryEtlTask(Long sceneId, long orgStructPlanId, String period, Long taskId, Set<Long> entryIds, Map<String, Object> params) {
        String batchNo = GlobalIdUtil.genStringId();
        CheckBizModelMultParam model = new CheckBizModelMultParam(sceneId, CheckMainModelTypeEnum.ELIMINATE);
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("pushstatus", CheckElimPushStatusEnum.PUSHING.getStatus());
        values.put("elttask", taskId);
        values.put("process", params.get("process"));
        values.put("fbatchno", batchNo);
        CheckDBServiceHelper.update(model, values, new QFilter("id", "in", entryIds));
        CheckDBServiceHelper.update(model, values, new QFilter("mainrecord", "in", entryIds));
        Map<String, Object> runParams = new LinkedHashMap<>(params);
        runParams.put("fperiod_eq", period);
        runParams.put("forgstructplanid_eq", orgStructPlanId);
        runParams.put("fbatchno_eq", batchNo);
        runParams.put("fpushstatus_eq", CheckElimPushStatusEnum.PUSHING.getStatus());
        runParams.put("freporttype_eq", ElimReportTypeEnum.DETAIL.getType());
        RunningConfig conf = new RunningConfig();
        conf.setTaskId(taskId);
        conf.setParams(runParams);
        RunningStatus status = new EtlRunningConfigService().setRunningParams(conf);
        if (status.getCode() != 200) {
            Map<String, Object> failed = new LinkedHashMap<>();
            failed.put("pushstatus", CheckElimPushStatusEnum.PUSHERROR.getStatus());
            CheckDBServiceHelper.update(model, failed, new QFilter("fbatchno", "=", batchNo));
            throw new KDBizException(status.getMessage());
        }
    }
}
