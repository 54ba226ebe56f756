package kd.epm.epdm.business.etl.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;

/**
 * ETL task helpers for the pages that start collections.
 */
public class EPDMETLTaskHelper {

    /** Opens the collection page for the tasks that collect into the data model. */
    public static void openEtlCollectionPage(AbstractFormPlugin plugin, Long datamodelId, String caption, String actionId) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("tartype", java.util.Collections.singletonList(datamodelId));
        FormOpener.showForm(plugin, "epdm_vouchercollection", caption, params, actionId);
    }

    /**
     * The parameter configs of a task, from its "params" entry: {number, name, type, value}, each
     * handed to the consumer before it is returned.
     */
    public static List<Map<String, Object>> getParamConfigById(Long taskId, Consumer<Map<String, Object>> consumer) {
        List<Map<String, Object>> params = new ArrayList<>();
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "epdm_etl_task");
        if (task == null) {
            return params;
        }
        for (DynamicObject row : task.getDynamicObjectCollection("params")) {
            Map<String, Object> param = new LinkedHashMap<>();
            param.put("number", row.getString("param_number"));
            param.put("name", row.getString("param_name"));
            param.put("type", row.getString("param_type"));
            param.put("value", row.get("param_value"));
            if (consumer != null) {
                consumer.accept(param);
            }
            params.add(param);
        }
        return params;
    }

    /**
     * The parameters of the tasks, one row per parameter of their "params" entry: {id (the task),
     * params.param_number, params.param_name, params.param_value, params.param_var_basedata (the id of
     * the variable it takes its value from, if any) and that variable's number and name}.
     */
    public static DynamicObjectCollection getParamsByTaskIds(List<Long> taskIds) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject task : BusinessDataServiceHelper.load(taskIds.toArray(), MetadataServiceHelper.getDataEntityType("epdm_etl_task"))) {
            for (DynamicObject param : task.getDynamicObjectCollection("params")) {
                DynamicObject row = new DynamicObject(new DynamicObjectType("epdm_etl_task"));
                row.set("id", task.getPkValue());
                row.set("params.param_number", param.getString("param_number"));
                row.set("params.param_name", param.getString("param_name"));
                row.set("params.param_value", param.get("param_value"));
                DynamicObject var = QueryServiceHelper.queryOne("epdm_etl_variable", "id,number,name", new QFilter("id", "=", param.get("param_var_basedata")).toArray());
                row.set("params.param_var_basedata", var == null ? 0L : var.getLong("id"));
                row.set("params.param_var_basedata.number", var == null ? null : var.getString("number"));
                row.set("params.param_var_basedata.name", var == null ? null : var.getString("name"));
                rows.add(row);
            }
        }
        return rows;
    }

    /** Gives the task a new version id (vcid) before it is edited, so the editor works on its latest version. */
    public static void upgradeVcId(Long taskId) {
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("id", taskId);
        task.put("vcid", GlobalIdUtil.genStringId());
        MemoryStore.save("epdm_etl_task", task);
    }

    /**
     * The collection page closed with {id: task id, parameter number: value, ...}: starts the task
     * with those values, tells the user, and returns the message for the operation log.
     */
    public static MultiLangEnumBridge collectionPageBack(IFormView view, Object returnData, Consumer<Object> paramConsumer) {
        Map<?, ?> values = (Map<?, ?>) returnData;
        Long taskId = (Long) values.get("id");
        RunningConfig conf = new RunningConfig();
        conf.setTaskId(taskId);
        conf.setParams(conf.listToParams(getParamConfigById(taskId, param -> {
            Map<String, Object> config = (Map<String, Object>) param;
            config.put("value", values.get(config.get("number")));
            if (paramConsumer != null) {
                paramConsumer.accept(config);
            }
        })));
        RunningStatus status = new EtlRunningConfigService().setRunningParams(conf);
        DynamicObject task = QueryServiceHelper.queryOne("epdm_etl_task", "number", new QFilter("id", "=", taskId).toArray());
        String number = task == null ? "" : task.getString("number");
        if (status.getCode() == 200) {
            MultiLangEnumBridge msg = new MultiLangEnumBridge("编码：%s，采集任务启动成功。", "EPDMETLTaskHelper_1", "epm-epdm-business", number);
            view.showSuccessNotification(msg.loadKDString());
            return msg;
        }
        MultiLangEnumBridge msg = new MultiLangEnumBridge("编码：%1$s，采集任务启动失败：%2$s", "EPDMETLTaskHelper_2", "epm-epdm-business", number, status.getMessage());
        view.showErrorNotification(msg.loadKDString());
        return msg;
    }
}
