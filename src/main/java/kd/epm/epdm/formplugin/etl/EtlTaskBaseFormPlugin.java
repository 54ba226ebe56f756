/*
 * Backs the dialog that creates, edits or copies a collection task record in epdm_etl_task. Before
 * binding, it fills the form from the record whose id arrives as a custom parameter, and the
 * "iscopy" flag decides whether the number stays editable. Before any operation, a new or copied
 * task's number is checked for duplicates and against the number rule, and the operation is
 * cancelled if the check fails. After a successful save operation, save() writes the record and
 * copies the source task's clear-data configs. For an "actType" of "new", the new id and number go
 * back to the parent page, and then the dialog closes.
 */
package kd.epm.epdm.formplugin.etl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epdm.common.enums.ETLStatusEnum;

/**
 * name:任务基本信息页面
 */
public class EtlTaskBaseFormPlugin extends AbstractFormPlugin {
    /**
     * The comma-separated list of columns that the load, copy and save code split and move between
     * the form model and the stored task.
     */
    public static String selFields="id,number,name,sourcetype,tartype,status,remark,creater";//采集任务的字段
    @Override
    public void beforeBindData(EventObject e) {
        // With no "id" parameter the form opens blank, as a plain new task.
        if (null!=this.getView().getFormShowParameter().getCustomParam("id")) {
            Object id = this.getView().getFormShowParameter().getCustomParam("id");
            QFilter filter = new QFilter("id", "=", id);
            DynamicObject update = QueryServiceHelper.queryOne("epdm_etl_task", selFields, new QFilter[]{filter});
            Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
            if(null!=update){
                String[] cols = selFields.split(",");
                for (String col : cols) {
                    // Each listed column, id included, goes into the model, so save() can later
                    // tell edit from new by the id.
                    this.getModel().setValue(col,update.get(col));
                }
                if(null!=isCopy && isCopy){
                    // In copy mode the copy starts as a new record, so a suffix is added to give
                    // it a number different from the source's.
                    this.getModel().setValue("number",update.get("number")+"_copy");
                }
                // The source and target types are locked once a stored task is loaded, in both
                // edit and copy mode.
                this.getView().setEnable(false,"sourcetype","tartype");
            }
            // This runs even if no record matched the id.
            if(null==isCopy || !isCopy){
                //非复制模式，不允许编辑编码；
                this.getView().setEnable(false,"number");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        // A model id below 1 means the record has never been saved.
        long id=D.l(getModel().getValue("id"));
        Object isCopy = this.getView().getFormShowParameter().getCustomParam("iscopy");
        // In copy mode the model still holds the source id, so the flag is checked as well.
        if (id < 1 || Objects.equals(true,isCopy)) {// 新增操作
            String number=D.s(getModel().getValue("number"));
            if(StringUtils.isEmpty(number)){
               // An empty number is let through here, and save() reports it as an error instead.
               return;
            }
            if (!validityNumber(number)) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result =args.getOperationResult();
        // Does nothing after a failed operation, so save() runs only when the platform operation
        // succeeded.
        if(null!=result && !result.isSuccess()){
            return;
        }
        if ("save".equals(args.getOperateKey())) {
            // A null id means save() found an empty number and has already shown the error.
            Object id=save();
            if(id==null){
                //保存失败
                return;
            }
            //如果是新增操作，这里需要重新设置一下回调数据，回传各种id信息到主页；
            String actType=(String) this.getView().getFormShowParameter().getCustomParam("actType");
            if("new".equals(actType)){
                String number= (String) getModel().getValue("number");
                Map<String, Object> data = new HashMap<>(16);
                data.put("number",number);
                data.put("id", id);
                // For a copy this is the source task's id; for a plain new task it is null.
                data.put("copyId", this.getView().getFormShowParameter().getCustomParam("id"));
                this.getView().returnDataToParent(data);
            }
            this.getView().close();
        }
    }

    /**
     * 保存/新增/复制
     */
    private Long save(){
        String number=D.s(getModel().getValue("number"));
        if(StringUtils.isEmpty(number)){
            this.getView().showErrorNotification(ResManager.loadKDString("任务编码不能为空。","EtlTaskBaseFormPlugin_1","epm-epml-formplugin", new Object[0]));
            return null;
        }
        Long taskId;
        long id=D.l(getModel().getValue("id"));
        // Loads the stored record only to learn whether the model's id exists; a missing record
        // gives taskId 0, which sends a new task down the insert path.
        DynamicObject update =BusinessDataServiceHelper.loadSingle("epdm_etl_task","id",new QFilter[]{new QFilter("id", "=",id)});
        if(null==update){
            taskId=0L;
        }else{
            taskId=D.l(update.get("id"));
        }

        Object isCopy = this.getView().getFormShowParameter().getCustomParam("iscopy");//判断是不是复制；
        //获取值
        String[] cols = selFields.split(",");
        // Edit path: taskId is positive and the copy flag is not true.
        if (taskId > 0 && !Objects.equals(true,isCopy)) {// 编辑
            update = BusinessDataServiceHelper.loadSingle(taskId,"epdm_etl_task",selFields);
            //赋值
            for (String col : cols) {
                // The number is skipped because it is locked in edit mode and must keep its stored
                // value.
                if(!"number".equals(col)){
                    update.set(col,getModel().getValue(col));
                }
            }
            //default
            update.set("status", ETLStatusEnum.ToBeDeployed.getNumber());
            SaveServiceHelper.save(new DynamicObject[]{update});
            return taskId;
        }else{//保存一个新增/复制的采集任务
            DynamicObject base=BusinessDataServiceHelper.newDynamicObject("epdm_etl_task");
            // Copy path: taskId here is the source task, since the model still carries the source
            // id.
            if(Objects.equals(true,isCopy) ){
                //如果是复制，需要将复制源的值COPY给base；
                DynamicObject fromObj=BusinessDataServiceHelper.loadSingle(taskId,"epdm_etl_task");
                DynamicObjectUtils.copy(fromObj,base);
                // Draft is written into the model before the loop below, so the status column
                // carries Draft into the new record.
                getModel().setValue("status",ETLStatusEnum.Draft.getNumber());
            }
            //赋值
            for (String col : cols) {
                // The id is not copied from the model, so base keeps its own newly created id
                // instead of overwriting the source record.
                if(!"id".equals(col)){//新增/复制 t都生成一个新的id
                    base.set(col,getModel().getValue(col));
                }
            }
            update=base;
        }
        SaveServiceHelper.save(new DynamicObject[]{update});

        // The id of the record just saved, which is the new task's id on this path.
        Long copyId=update.getLong("id");

        //复制任务配置数据
        copyCleanDataConfig(taskId,copyId);
        return copyId;
    }
    /**
     * 复制采集任务基础资料中的配置
     * @param sourceTaskId 复制的源任务id
     * @param copyTaskId 生产的目标任务id
     */
    private void copyCleanDataConfig(Long sourceTaskId,Long copyTaskId){
        // Reads every clear-data config row that points at the source task through its collecttask
        // column.
        DynamicObjectCollection sourceConfigs=QueryServiceHelper.query("epdm_cleardataconfig","dimmemberid,dimtype,membernumber,scope,collecttask,scopetype",new QFilter("collecttask","=",sourceTaskId).toArray());
        // With no rows nothing is saved, which also avoids saving an empty array.
        if(sourceConfigs.size()>0){
            List<DynamicObject> copyConfigs=new ArrayList<>(sourceConfigs.size());
            for (DynamicObject config : sourceConfigs) {
                DynamicObject copy=BusinessDataServiceHelper.newDynamicObject("epdm_cleardataconfig");
                DynamicObjectUtils.copy(config,copy);
                // Each copy is repointed at the new task, and the source rows are left unchanged.
                copy.set("collecttask",copyTaskId);
                copyConfigs.add(copy);
            }
            // A list of one element fills the given array; for a longer list toArray allocates a
            // new array of the right size.
            SaveServiceHelper.save(copyConfigs.toArray(new DynamicObject[1]));
        }
    }

    /**
     * 校验任务编码重复
     */
    private boolean validityNumber(String number) {
        QFilter filter = new QFilter("number", "=", number);
        DynamicObject base = QueryServiceHelper.queryOne("epdm_etl_task", selFields, new QFilter[]{filter});
        // Any task already stored with this exact number blocks the new one.
        if(null !=base && number.equals(base.getString("number"))){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("任务编码%s已经存在。","EtlTaskBaseFormPlugin_2","epm-epml-formplugin", new Object[0]),number));
            return false;
        }
        // The number must also pass the platform number rule, and that rule's own message is shown
        // as a tip.
        if(!NumberRuleUtils.checkNumber(number)){
            this.getView().showTipNotification(NumberRuleUtils.getMessage());
            return false;
        }
        return true;
    }
}
