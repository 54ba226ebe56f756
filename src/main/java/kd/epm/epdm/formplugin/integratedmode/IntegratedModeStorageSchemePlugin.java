/*
 * Drives the dialog that edits a data model's storage scheme, identified by the "datamodel" custom
 * parameter. On open, afterCreateNewData loads the stored task and maps it onto the form fields.
 * It then calls modeTypeChanged, writeModeChanged and deploySchemeChanged, in that order, so combo
 * items and panel visibility match the loaded values. Clicking the cron field opens a schedule
 * page whose close callback writes back the schedule id and cron plan. The two buttons call
 * execute, which validates, saves the task and closes the dialog. Closing runs deleteSchedule,
 * which removes a schedule that no saved task references.
 */
package kd.epm.epdm.formplugin.integratedmode;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.dataengine.UnModelPersistenceTask;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.epdm.StorageTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ScheduleUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.epm.epdm.common.form.FormOpener;
import kd.epm.epdm.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epdm.common.integratedmode.ModelTypeEnum;
import kd.epm.epdm.common.integratedmode.StorageSchemeConfigStatusEnum;
import kd.epm.epdm.common.integratedmode.UiData;
import kd.epm.epdm.formplugin.etl.util.DataFlowTriggerUtil;

import org.quartz.CronExpression;

/**
 * Form plugin whose event handlers all read and write the same model fields, chiefly "schedule",
 * "cron_text", "radiogroupfield", "radiogroupfield1", "model_type" and "data_write_mode".
 */
public class IntegratedModeStorageSchemePlugin extends AbstractFormPlugin implements AfterF7SelectListener {

    /**
     * Instance logger; setLogger can replace it, and every info and error call in the class goes
     * through this field.
     */
    private WatchLogger logger = EpbsLogFactory.getWatchLogInstance(IntegratedModeStorageSchemePlugin.class);

    public void setLogger(WatchLogger logger) {
        this.logger = logger;
    }


    @Override
    public void initialize() {
        super.initialize();
        // click dispatches only "cron_text", "btnok" and "btnexcute"; changes to the radio groups
        // and model type are handled in propertyChanged.
        this.addClickListeners(new String[]{
                "cron_text", "btnok", "model_type", "radiogroupfield1", "btnexcute", "radiogroupfield"
        });
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //数据
        String dataModelId = getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "").toString();

        //展示预置方案
        EPDM_UNDM_TASK storageScheme = IntegratedModeHelper.getStorageScheme(dataModelId);
        // The stored act value decides, through deploySchemeChanged, whether the timing panels are
        // shown ("1") and whether execute runs the task at once ("2").
        getView().getModel().setValue("radiogroupfield", storageScheme.getAct());

        String type = storageScheme.getType();
        // Merge, replace and overwrite types are shown as the variable option, and any other
        // stored type, null included, falls back to full table.
        if (Arrays.asList(StorageTypeEnum.merge.getCode(), StorageTypeEnum.replace.getCode(), StorageTypeEnum.overwrite.getCode()).contains(type)) {
            getView().getModel().setValue("radiogroupfield1", StorageTypeEnum.variable.getCode());
        } else {
            getView().getModel().setValue("radiogroupfield1", StorageTypeEnum.fullTable.getCode());
        }

        //获取上一次选择的类型
        UiData dataInDB = IntegratedModeHelper.getUiData(IDUtils.toLong(dataModelId));
        // A previously saved UiData carrying a non-null model id marks the model as Multi; no
        // UiData or an empty id gives Relation.
        if (dataInDB != null && StringUtils.isNotEmpty(dataInDB.getModelId()) && IDUtils.isNotNull(IDUtils.toLong(dataInDB.getModelId())) ) {
            getView().getModel().setValue("model_type", ModelTypeEnum.Multi.getCode());
        } else {
            getView().getModel().setValue("model_type", ModelTypeEnum.Relation.getCode());
        }

        // Rebuilds a six-field Quartz expression with seconds fixed at 0, e.g. minute "30", hour
        // "2", day "*", month "*", week "?" gives "0 30 2 * * ?"; execute later splits it back in
        // the same field order.
        String expression = "0 " + storageScheme.getMinute() + " " + storageScheme.getHour()
                + " " + storageScheme.getDay() + " " + storageScheme.getMonth() + " " + storageScheme.getWeek();
        getView().getModel().setValue("cron_text", expression);
        // Previews the next 20 run times from a timestamp of 0.
        getView().getModel().setValue("run_time_label",
                DataFlowTriggerUtil.getRecentTopPlansDesc(new Timestamp(0), null, expression, 20));

        getView().getModel().setValue("date_type", "m");
        getView().getModel().setValue("radiogroupfield2", "5");
        getView().getModel().setValue("timefield", new Date());

        // The job number is built the same way as tasknumber in openSchedulePage(Long, Object,
        // String), so both find the same schedule for a data model.
        String taskNumber = AppTypeEnum.EPDM.getAppNum() + "_UnModelTask" + dataModelId;
        Object scheduleId =  ScheduleUtil.getScheduleIdByJobNumber(taskNumber);
        logger.info("scheduleId get value: " + scheduleId);
        if (null != scheduleId){
            getView().getModel().setValue("schedule", scheduleId);
            logger.info("scheduleId set value: " + scheduleId);
        }

        // Runs after all values are set because each helper reads the model; deploySchemeChanged
        // goes last so its storage_mode visibility overrides the one writeModeChanged sets.
        this.modeTypeChanged();
        this.writeModeChanged(StorageTypeEnum.getEnum(storageScheme.getType()));
        this.deploySchemeChanged();
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String itemKey = ((Control) evt.getSource()).getKey();
        if ("cron_text".equals(itemKey)) {
            openSchedulePage();
        } else if ("btnok".equals(itemKey)) {
            // Both buttons share execute and differ only in the status code stored as depstatus
            // and returned to the parent: D for btnok, A for btnexcute.
            execute(StorageSchemeConfigStatusEnum.D);
        } else if("btnexcute".equals(itemKey)) {
            execute(StorageSchemeConfigStatusEnum.A);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String action = event.getActionId();
        // Only the schedule page's callback with a DynamicObject result is applied; setting
        // cron_text fires propertyChanged, which refreshes the run-time preview.
        if ("callBack_Schedule".equals(action) && event.getReturnData() instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) event.getReturnData();
            this.getModel().setValue("schedule", dy.getPkValue());
            getView().getModel().setValue("cron_text", dy.get("plan"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("cron_text".equals(key)) {
            // Concatenating with "" turns a null value into the text "null" instead of throwing.
            String expression = getView().getModel().getValue("cron_text") + "";

            getView().getModel().setValue("run_time_label",
                    DataFlowTriggerUtil.getRecentTopPlansDesc(new Timestamp(0), null, expression, 20));

        } else if("model_type".equals(key)) {
            modeTypeChanged();
        } else if("radiogroupfield1".equals(key)) {
            String modeType = (String)getView().getModel().getValue("model_type");
            // The write mode pushed into data_write_mode depends on the model type: Multi gives
            // merge, any other type gives overwrite.
            StorageTypeEnum writeType = ModelTypeEnum.Multi.getCode().equals(modeType) ? StorageTypeEnum.merge
                    : StorageTypeEnum.overwrite;
            writeModeChanged(writeType);

            String StorageStatus = (String)getView().getModel().getValue("radiogroupfield1");
            // Any choice other than full table warns that execution clears data by variable range.
            if (!StorageTypeEnum.fullTable.getCode().equals(StorageStatus)) {
                getView().showTipNotification(ResManager.loadKDString("物化类型是按变量条件，物化执行将根据变量值进行范围清数，请确认。",
                                "IntegratedModeStorageSchemePlugin_6", "epm-epml-formplugin"));
            }

        } else if("radiogroupfield".equals(key)) {
            deploySchemeChanged();
        }
    }

    private void deploySchemeChanged(){
        String value = (String) getView().getModel().getValue("radiogroupfield");
        // Value "1" shows the storage type, time plan and 20-run preview panels; any other value
        // hides them.
        getView().setVisible("1".equals(value), new String[]{"storage_type", "time_plan", "run_20_time"});

        String deployType =  (String)getView().getModel().getValue("radiogroupfield1");
        boolean enabled = StorageTypeEnum.variable.getCode().equals(deployType);
        // storage_mode is shown only when the panels are visible and the variable option is
        // chosen.
        getView().setVisible("1".equals(value) && enabled, new String[]{"storage_mode"});
    }

    private void modeTypeChanged() {
        String modelType = (String) getView().getModel().getValue("model_type");

        List<ComboItem> comboItems = new ArrayList<>();
        // model_type is compared with the variable code: a match offers only option "2"; any other
        // value offers options "3" and "4".
        if (StorageTypeEnum.variable.getCode().equals(modelType)) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("覆盖", "IntegratedModeStorageSchemePlugin_5", "epm-epml-formplugin")));
            comboItem.setValue("2");
            comboItems.add(comboItem);

        } else {

            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("合并", "IntegratedModeStorageSchemePlugin_3", "epm-epml-formplugin")));
            comboItem.setValue("3");
            comboItems.add(comboItem);

            comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("替换", "IntegratedModeStorageSchemePlugin_4", "epm-epml-formplugin")));
            comboItem.setValue("4");
            comboItems.add(comboItem);
        }

        // Replaces the whole item list, so options from an earlier call do not remain.
        ComboEdit comboEdit = (ComboEdit) getControl("data_write_mode");
        comboEdit.setComboItems(comboItems);
    }

    private void writeModeChanged(StorageTypeEnum type){
        String value =  (String)getView().getModel().getValue("radiogroupfield1");
        boolean enabled = StorageTypeEnum.variable.getCode().equals(value);
        // Visibility here follows only radiogroupfield1; unlike deploySchemeChanged it ignores
        // radiogroupfield.
        getView().setVisible(enabled,  new String[]{"storage_mode"});
        if (enabled) {
            getView().getModel().setValue("data_write_mode", type.getCode());
        }
    }

    public void execute(StorageSchemeConfigStatusEnum statusEnum) {
        String expression = getView().getModel().getValue("cron_text") + "";
        // Quartz validation; an invalid expression aborts with a KDBizException before anything is
        // loaded or saved.
        if (!CronExpression.isValidExpression(expression)) {
            throw new KDBizException(ResManager.loadKDString("表格内填写内容解析的cron表达式非法，无法返回cron表达式。", "CronExpressionFormPlugin_1", "epm-epml-formplugin"));
        }
        // Runs of two or more spaces collapse to one before splitting, so "0  30 2 * * ?" still
        // gives [0, 30, 2, *, *, ?]; index 0 (seconds) is dropped and indexes 1 to 5 become
        // minute, hour, day, month and week.
        String[] split = expression.replaceAll(" {2,}", " ").split(" ");

        String dataModelId = getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "").toString();
        // A freshly loaded task is overwritten field by field, so fields this form does not edit,
        // such as varcfg, keep their stored values.
        EPDM_UNDM_TASK task = IntegratedModeHelper.getStorageScheme(dataModelId);
        task.setMinute(split[1]);
        task.setHour(split[2]);
        task.setDay(split[3]);
        task.setMonth(split[4]);
        task.setWeek(split[5]);
        task.setAct(getView().getModel().getValue("radiogroupfield") + "");

        String deployType = getView().getModel().getValue("radiogroupfield1") + "";
        // For the variable option the stored type is the concrete write mode from data_write_mode
        // ("2", "3" or "4"); otherwise it is the radio code itself.
        if (deployType.equals(StorageTypeEnum.variable.getCode())) {
            deployType = getView().getModel().getValue("data_write_mode") + "";
        }
        task.setType(deployType);
        task.setLinkmodelid(IDUtils.toLong(dataModelId));
        task.setRunstatus("0");
        String scheduleId = (String)getView().getModel().getValue("schedule");
        // An empty schedule value leaves the task's existing schedule untouched.
        if (StringUtils.isNotEmpty(scheduleId)) {
            task.setSchedule(scheduleId);
        }

        // Any type other than "1" needs variable configuration; the method returns with an error
        // and the dialog stays open.
        if (!Objects.equals(task.getType(), "1") && Strings.isNullOrEmpty(task.getVarcfg())) {
            getView().showErrorNotification(ResManager.loadKDString("模型未配置变量，无法保存。", "IntegratedModeStorageSchemePlugin_2", "epm-epml-formplugin"));
            return;
        }

        UiData uiData = IntegratedModeHelper.getUiData(task.getLinkmodelid());
        // A model without UiData or flow nodes cannot be saved, and its name and number come from
        // that UiData.
        if (uiData == null || CollectionUtils.isEmpty(uiData.getFlowNodes())) {
            getView().showErrorNotification(ResManager.loadKDString("模型没有流程节点，无法保存。", "IntegratedModeStorageSchemePlugin_1", "epm-epml-formplugin"));
            return;
        }
        task.setName(uiData.getName());
        task.setNumber(uiData.getNumber());
        task.setDepstatus(statusEnum.getCode());
        // The UiData is serialized into content only while the model is not deployed, so a
        // deployed model keeps its stored content.
        if (!IntegratedModeHelper.isDeploy(task.getLinkmodelid())){
            task.setContent(JSONUtils.toString(uiData));
        }
        Long id = IntegratedModeHelper.saveOrUpdateByLinkedModeId(task);
        // Act "2" runs the task immediately, using the id returned by the save.
        if("2".equals(task.getAct())) {
            /* 立即执行 */
            IntegratedModeHelper.execute(task, id);
        }

        // Returns the status code to the parent before closing; closing then triggers beforeClosed
        // and deleteSchedule.
        getView().returnDataToParent(statusEnum.getCode());
        getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        deleteSchedule();
    }

    protected void deleteSchedule() {
        try {
            String scheduleId = (String) this.getModel().getValue("schedule");
            // Only when a schedule is set and the model has changes: if no epdm_undm_task row
            // references that schedule, it is deleted and the field cleared.
            if (StringUtils.isNotEmpty(scheduleId) && this.getModel().getDataChanged()) {
                DynamicObject dyn = QueryServiceHelper.queryOne("epdm_undm_task", "id,schedule", new QFilter("schedule", "=", scheduleId).toArray());
                if (null == dyn || StringUtils.isEmpty(dyn.getString("schedule"))) {
                    ScheduleUtil.deleteSchedule(Lists.newArrayList(scheduleId));
                    this.getModel().setValue("schedule", null);
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed so that closing the dialog still proceeds.
            logger.error("deleteSchedule error",e);
        }
    }


    protected void openSchedulePage() {
        // A generated id makes each new schedule name distinct.
        String name = String.format(ResManager.loadKDString("EPM数据管理组合模型物化方案_%s", "IntegratedModeStorageSchemePlugin_8", "epm-epml-formplugin"), ID.genStringId());
        long dataModelId = D.l(this.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", ""));
        String scheduleId = (String) getView().getModel().getValue("schedule");
        logger.info("scheduleId open: " + scheduleId);
        // An empty schedule value is passed as null so the overload looks the schedule up by job
        // number.
        BillShowParameter parameter = this.openSchedulePage(dataModelId, StringUtils.isEmpty(scheduleId) ? null : scheduleId, name);
        // The action id must match the one checked in closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "callBack_Schedule"));
        this.getView().showForm(parameter);
    }

    public BillShowParameter openSchedulePage(Long dataModelId, Object scheduleId, String scheduleName) {
        String appId = AppTypeEnum.EPDM.getAppNum();
        String tasknumber = appId+ "_UnModelTask" +dataModelId;

        JobInfo jobInfo = null;
        // An explicit id wins; otherwise the schedule is looked up by the job number shared with
        // afterCreateNewData.
        scheduleId = null == scheduleId ? ScheduleUtil.getScheduleIdByJobNumber(tasknumber)
                : scheduleId;
        if (null == scheduleId) {
            // When no schedule exists, builds a job that runs UnModelPersistenceTask with
            // dataModelId as its only parameter; with an existing schedule jobInfo stays null.
            String className = UnModelPersistenceTask.class.getName();
            jobInfo = new JobInfo();
            jobInfo.setTaskClassname(className);
            jobInfo.setTaskDefineId(ScheduleUtil.createTaskDefine(appId + "_UnModelTask", className, appId));
            jobInfo.setAppId(appId);
            Map<String, Object> paramMap = new HashMap<>(2);
            paramMap.put("dataModelId", dataModelId);
            jobInfo.setParams(paramMap);
            jobInfo.setNumber(tasknumber);
        }
        BillShowParameter showParameter = ScheduleUtil.openSchedulePage(scheduleId, scheduleName,
                jobInfo, null);
        // Overrides the form id set by ScheduleUtil and fixes the inline size at 910 by 700.
        showParameter.setFormId("epml_sch_schedule");
        FormOpener.buildInlineStyleCss(showParameter,"910", "700");
        return showParameter;
    }

}
