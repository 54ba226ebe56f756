package kd.epm.epdm.business.etl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.isc.IscPlatform;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.iscx.flow.FlowType;

/**
 * The product's client of the integration platform: an ETL task (epdm_etl_task) is deployed there as a
 * data flow of the task's id, enabled or disabled, and started; a start is a data stream, which is
 * retried or terminated by its id. The request of a flow says what the task reads, writes and maps.
 */
public class IscxService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The request of the task's flow: {number, name, type, source: {link, type, datamodel, webapi, script,
     * fields, filters, order}, target: {link, type, datamodel, action, batch_size, fields, preclear,
     * clearrange}, mapping, params, run: {type, schedule, max_threads, ...}, notices}.
     */
    public Map<String, Object> buildRequest(long taskId, FlowType flowType) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "epdm_etl_task");
        if (task == null) {
            throw new KDBizException(ResManager.loadKDString("采集任务不存在。", "IscxService_1", "epm-epdm-business"));
        }
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("number", task.getString("number"));
        request.put("name", task.getString("name"));
        request.put("type", flowType.name());
        Map<String, Object> source = new LinkedHashMap<>();
        source.put("link", idOf(task.get("linksrc")));
        source.put("type", task.getString("sourcetype"));
        source.put("datamodel", numberOf(task.get("datamodesrc")));
        source.put("webapi", numberOf(task.get("webapi")));
        source.put("script", task.getString("query_script_tag"));
        source.put("fields", column(task, "result_fields", "field_name"));
        source.put("filters", rows(task, "filters", "filter_column", "filter_compare", "filter_value_fixed", "filter_left_bracket", "filter_right_bracket", "filter_link", "isvar"));
        source.put("order", rows(task, "order_by_fields", "sort_field", "sort_mode"));
        request.put("source", source);
        Map<String, Object> target = new LinkedHashMap<>();
        target.put("link", idOf(task.get("linktar")));
        target.put("type", task.getString("tartype"));
        target.put("datamodel", numberOf(task.get("datamodetar")));
        target.put("action", task.getString("data_action"));
        target.put("batch_size", task.get("batch_size"));
        target.put("fields", column(task, "tar_fields", "field_name_tar"));
        target.put("preclear", task.getBoolean("preclear"));
        target.put("clearrange", task.getString("clearrangevalue"));
        request.put("target", target);
        request.put("mapping", rows(task, "mapping_entries", "tar_column", "src_column", "fixed_value", "aggr_fn", "vc_rule"));
        request.put("params", rows(task, "params", "param_number", "param_value"));
        Map<String, Object> run = new LinkedHashMap<>();
        run.put("type", task.getString("run_type"));
        run.put("schedule", flowType.isTimer() ? task.getString("schedule") : null);
        for (String key : new String[]{"max_threads", "work_area_size", "log_level", "checkpoint", "max_retry_times", "retry_interval", "timeout"}) {
            run.put(key, task.get(key));
        }
        request.put("run", run);
        Map<String, Object> notices = new LinkedHashMap<>();
        notices.put("success", idOf(task.get("success_notice")));
        notices.put("failed", idOf(task.get("failed_notice")));
        request.put("notices", notices);
        return request;
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static Object numberOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getString("number") : null;
    }

    private static List<Object> column(DynamicObject task, String entry, String field) {
        List<Object> values = new ArrayList<>();
        task.getDynamicObjectCollection(entry).forEach(row -> values.add(row.get(field)));
        return values;
    }

    private static List<Map<String, Object>> rows(DynamicObject task, String entry, String... fields) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : task.getDynamicObjectCollection(entry)) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : fields) {
                values.put(field, idOf(row.get(field)));
            }
            rows.add(values);
        }
        return rows;
    }

    /** Deploys the task's flow; the platform answers {id, number, status}, or refuses with the reason. */
    public Map<String, Object> deploy(long taskId, FlowType flowType) throws JsonProcessingException {
        Map<String, Object> request = buildRequest(taskId, flowType);
        return IscPlatform.deploy(taskId, (String) request.get("number"), flowType.name(), MAPPER.writeValueAsString(request));
    }

    public void enable(long taskId) {
        IscPlatform.setEnable(taskId, true);
    }

    /** Disables the task's flow, trying up to the times given; a flow never deployed has nothing to disable. */
    public void disableAnyway(long taskId, int retry) {
        for (int i = 0; i < retry && IscPlatform.isDeployed(taskId); i++) {
            try {
                IscPlatform.setEnable(taskId, false);
                return;
            } catch (KDBizException e) {
                // tried again below, up to the times given
            }
        }
    }

    /** Starts the task's flow with the values of its parameters; the data stream's id, 0 when refused. */
    public long start(long taskId) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "epdm_etl_task");
        Map<String, Object> params = new LinkedHashMap<>();
        if (task != null) {
            task.getDynamicObjectCollection("params").forEach(row -> params.put(row.getString("param_number"), row.get("param_value")));
        }
        return start(taskId, params);
    }

    /** Starts the task's flow with the parameter values given; the data stream's id, 0 when refused. */
    public long start(long taskId, Map<String, Object> params) {
        return IscPlatform.start(taskId, params);
    }

    public boolean retry(long streamId) {
        return IscPlatform.retry(streamId);
    }

    public boolean tryTerminate(long streamId) {
        return IscPlatform.terminate(streamId);
    }

    /** Pushes a notice (epdm_etl_notice_send: its receivers, expression and text) to the platform. */
    public void updateNotice(long noticeId) {
        DynamicObject notice = BusinessDataServiceHelper.loadSingle(noticeId, "epdm_etl_notice_send");
        if (notice == null) {
            return;
        }
        Map<String, Object> definition = new LinkedHashMap<>();
        definition.put("number", notice.getString("number"));
        definition.put("receivers", notice.getString("ierp_user_json"));
        definition.put("expression", notice.getString("ierp_user_expr"));
        definition.put("content", notice.getString("content"));
        IscPlatform.updateNotice(noticeId, definition);
    }

    /** Whether the task's flow writes an entity (the entries of an app) rather than a data table. */
    public boolean isNeedConvertEntity(DynamicObject task) {
        return EPDMETLTaskHelper.isEntriesTarget(task);
    }

    /** The number of the trigger the integration platform starts a task's data flow by (the task's number, "_trigger"). */
    public static String getTrigger(String taskNumber) {
        return taskNumber + "_trigger";
    }
}
