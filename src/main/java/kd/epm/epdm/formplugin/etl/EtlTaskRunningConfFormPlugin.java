/*
 * Edits the running configuration of one epdm_etl_task record, whose id arrives in the custom
 * parameter "id". On new data, the task's remark, run fields, target and parameter entries are
 * copied into the form model. Click handlers open selection forms whose results return through
 * closedCallBack into the schedule and notice fields. After a successful save operation, save
 * validates the model and writes the fields back onto a freshly loaded task. It marks the task
 * ToBeDeployed only when the tab and target/mapping checks all pass, then stores it, hands the
 * task id to the parent view and closes.
 */
package kd.epm.epdm.formplugin.etl;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.formplugin.etl.util.DataQueryUtil;
import kd.epm.epdm.formplugin.etl.util.EtlValidityUtil;

public class EtlTaskRunningConfFormPlugin extends AbstractFormPlugin {

    /**
     * This field list is shared by loading and saving: afterCreateNewData copies each field into
     * the model, and save copies each one except id and status back. Adding a field here therefore
     * affects both directions.
     */
    private static final String normalFields = "id,run_type,schedule,max_threads,work_area_size,log_level,checkpoint,max_retry_times,retry_interval,status,failed_notice,success_notice";

    /**
     * These are the fields of the params entry loaded with the task; save writes the entry back
     * through DataQueryUtil.setEntry instead of field by field.
     */
    private static final String paramFields = "params.entryid,params.seq,params.id,params.param_number,params.param_name,params.param_type,params.param_value,params.param_desc,params.ismultiple,params.param_var_basedata";

    /**
     * Clicks on these controls open selection forms through DataQueryUtil.showFieldSelectForm.
     */
    private static final String[] clickKeys = new String[]{
            "schedule", "newbtn_err", "newbtn_ok"
    };

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A missing id stays 0, and a non-positive id skips loading, leaving the model as created.
        long id = 0;
        if (null != this.getView().getFormShowParameter().getCustomParam("id")) {
            id = D.l(this.getView().getFormShowParameter().getCustomParam("id"));
        }
        // 加载任务基础信息和任务维护信息
        if (id > 0) {
            QFilter filter = new QFilter("id", QCP.equals, id);
            // Only remark is taken from this query; the remaining fields come from the fully
            // loaded task below.
            DynamicObject baseInfo = QueryServiceHelper.queryOne("epdm_etl_task", "id,number,name,remark", new QFilter[]{filter});
            String selectFields = normalFields + "," + "datamodetar" + "," + paramFields;
            DynamicObject taskInfo = BusinessDataServiceHelper.loadSingle("epdm_etl_task", selectFields, new QFilter[]{filter});
            setModelValue(baseInfo, "remark");
            String[] keys = normalFields.split(",");
            for (String key : keys) {
                // Copying id puts the task object into the model; save later reads that value back
                // as a DynamicObject to find the record.
                setModelValue(taskInfo, key);
            }
            setModelValue(taskInfo, "params");
            setModelValue(taskInfo,"datamodetar");
            this.getView().updateView();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(clickKeys);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        // Text fields are passed with the row index DataQueryUtil finds for them, so entry fields
        // open a selector for their own row; buttons always use row 0.
        if (src instanceof TextEdit) {
            TextEdit source = (TextEdit) evt.getSource();
            String fieldKey = source.getFieldKey();
            int row = DataQueryUtil.getEntryRowIndex(this, fieldKey);
            DataQueryUtil.showFieldSelectForm(this, this.getModel(), fieldKey, row);
        } else if (src instanceof Button) {
            String fieldKey = ((Button) src).getKey();
            DataQueryUtil.showFieldSelectForm(this, this.getModel(), fieldKey, 0);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // A null result is treated as success, while a failed operation skips save entirely.
        if (null != result && !result.isSuccess()) {
            return;
        }
        //保存
        if ("save".equals(args.getOperateKey())) {
            save();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String action = event.getActionId();
        Object returnData = event.getReturnData();
        switch (action) {
            //定时调度设置返回
            case "schedule":
                // The selector returns a map, and only its cron_expr entry is stored as the
                // schedule; a null return leaves the field unchanged.
                if (returnData != null) {
                    this.getModel().setValue("schedule", ((Map) returnData).get("cron_expr"));
                }
                break;
            case "success_notice": // 成功通知人
            case "failed_notice":  // 失败通知人
                // Both notice actions share this branch and use the action id directly as the
                // model field key, so the returned noticeId lands in the matching field.
                if (returnData != null) {
                    this.getModel().setValue(action, ((Map) returnData).get("noticeId"));
                }
                break;
            default:
                break;
        }
    }

    private void setModelValue(DynamicObject obj, String key) {
        this.getModel().setValue(key, obj.get(key));
    }

    /**
     * Reverse of setModelValue: copies a model value onto the stored object under the same key.
     */
    private void setDynamicObject(DynamicObject obj, String key) {
        obj.set(key, this.getModel().getValue(key));
    }

    /**
     * @description 校验
     */
    private boolean validity(StringBuffer validityMsg) {
        // Every check runs even after an earlier one fails and appends its message to validityMsg,
        // so all problems are reported together; rs ends false if any check failed.
        boolean rs = true;
        // 启动方式非空
        if (null == this.getModel().getValue("run_type")) {
            rs = false;
            validityMsg.append(ResManager.loadKDString("启动方式不能为空。", "EtlTaskRunningConfFormPlugin_1", "epm-epml-formplugin", new Object[0]));
        } else if ("scheduled".equals(this.getModel().getValue("run_type"))) {
            //判断如果为定时方式，则执行计划必须填写
            if (null == this.getModel().getValue("schedule")) {
                rs = false;
                validityMsg.append(ResManager.loadKDString("执行计划不能为空。", "EtlTaskRunningConfFormPlugin_2", "epm-epml-formplugin", new Object[0]));
            }
        }

        // 最大线程数 [1-16]
        int maxThreads = (null == this.getModel().getValue("max_threads")) ? 0 : (int) this.getModel().getValue("max_threads");
        // An empty value counts as 0 and fails; only 1 through 16 pass, so 16 is accepted and 17
        // is rejected. The cast expects the model to hold an Integer.
        if (maxThreads < 1 || maxThreads > 16) {
            rs = false;
            validityMsg.append(ResManager.loadKDString("最大线程数取值区间是[1-16]。", "EtlTaskRunningConfFormPlugin_3", "epm-epml-formplugin", new Object[0]));
        }

        // 工作区大小
        int workSize = (null == this.getModel().getValue("work_area_size")) ? 0 : (int) this.getModel().getValue("work_area_size");
        // An empty size also counts as 0, so the field must be at least 1.
        if (workSize < 1) {
            rs = false;
            validityMsg.append(ResManager.loadKDString("请填写工作区大小。", "EtlTaskRunningConfFormPlugin_4", "epm-epml-formplugin", new Object[0]));
        }

        // 日志级别
        if (null == this.getModel().getValue("log_level")) {
            rs = false;
            validityMsg.append(ResManager.loadKDString("请选择日志级别。", "EtlTaskRunningConfFormPlugin_5", "epm-epml-formplugin", new Object[0]));
        }

        // 检查点
        if (null == this.getModel().getValue("checkpoint")) {
            rs = false;
            validityMsg.append(ResManager.loadKDString("检查点不能为空。", "EtlTaskRunningConfFormPlugin_6", "epm-epml-formplugin", new Object[0]));
        }

        // 参数绑定表已填写时，校验参数值
        if(EtlValidityUtil.entityValidity(this.getModel(), "params")){
            // The param_value check runs only when EtlValidityUtil reports the params entry as
            // filled.
            if(!EtlValidityUtil.entityValidity(this.getModel(), "params", "param_value")){
                rs = false;
                validityMsg.append(ResManager.loadKDString("参数绑定表配置错误。", "EtlTaskRunningConfFormPlugin_7", "epm-epml-formplugin", new Object[0]));
            }
        }

        String retryInterval = D.s(this.getModel().getValue("retry_interval"));
        if (!StringUtils.isEmpty(retryInterval)) {
            // Only a value that trims to exactly 0 is rejected; an empty value or a list such as
            // 5,15,30 passes this check.
            if ("0".equals(retryInterval.trim())) {
                validityMsg.append(ResManager.loadKDString("重试间隔（分钟）不能为0，如果需要分别指定各次重试的延时，使用逗号分隔，例如：5，15，30。", "EtlTaskRunningConfFormPlugin_8", "epm-epml-formplugin", new Object[0]));
                rs = false;
            }
        }

        return rs;
    }

    private void save() {
        StringBuffer validityMsg = new StringBuffer();
        if (!validity(validityMsg)) {
            // All collected messages fill the %s slot of one error notification, and nothing is
            // saved.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败，错误信息如下：%s。", "EtlTaskRunningConfFormPlugin_9", "epm-epml-formplugin", new Object[0]), validityMsg));
        } else {
            // The model's id holds the task object copied in afterCreateNewData. If it is missing,
            // or the task no longer loads, a plain save failure is shown.
            DynamicObject task = (DynamicObject) this.getModel().getValue("id");
            if (null != task) {
                DynamicObject update = BusinessDataServiceHelper.loadSingle(task.getLong("id"), "epdm_etl_task");
                if (null != update) {
                    String[] keys = normalFields.split(",");
                    for (String key : keys) {
                        // id and status are never taken from the form: the key comes from the
                        // loaded record, and status is decided below.
                        if (!"id".equals(key) && !"status".equals(key)) {
                            setDynamicObject(update, key);
                        }
                    }
                    // 如果选择手动执行，则不需要定时任务
                    if ("manual".equals(update.getString("run_type"))) {
                        // Manual runs clear the schedule so that no cron expression is stored with
                        // them.
                        update.set("schedule", "");
                    }
                    DataQueryUtil.setEntry(this.getModel(), "params", update);
                    // 再次判断是否所有tab都校验通过，通过则置为待发布状态
                    Boolean[] stepValidity = {false,false,false,false};
                    boolean validity = true;
                    for (int i = 0; i < 4; i++) {
                        String valMsg = EtlValidityUtil.validityTab(update, i,stepValidity);
                        if(!StringUtils.isEmpty(valMsg)){
                            validity = false;
                            break;
                        }
                    }
                    if(validity){
                        String valMsg = EtlValidityUtil.validityTarAndMaping(update);
                        validity = StringUtils.isEmpty(valMsg);
                    }
                    if(validity){
                        update.set("status", ETLStatusEnum.ToBeDeployed.getNumber());
                    }
                    // The task is saved whether or not its status changed. The parent receives the
                    // task id, and the success notice is shown on the parent view because this
                    // view closes right after.
                    SaveServiceHelper.save(new DynamicObject[]{update});
                    Map<String, Object> map = new HashMap<>(4);
                    map.put("taskId", task.getLong("id"));
                    this.getView().returnDataToParent(map);
                    this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EtlTaskRunningConfFormPlugin_10", "epm-epml-formplugin", new Object[0]));
                    this.getView().close();
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "EtlTaskRunningConfFormPlugin_11", "epm-epml-formplugin", new Object[0]));
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "EtlTaskRunningConfFormPlugin_11", "epm-epml-formplugin", new Object[0]));
            }
        }
    }


}
