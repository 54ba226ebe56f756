package kd.epm.epdm.business.etl.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.form.FormOpener;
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
    public static List<Map<String, Object>> getParamConfigById(Long taskId, Consumer<Object> consumer) {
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
