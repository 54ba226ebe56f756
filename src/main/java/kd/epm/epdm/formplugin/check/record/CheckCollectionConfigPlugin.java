/*
 * Runs a dialog for choosing a collection task and filling in its run parameters, then hands the
 * filled values back to the parent form. The task lookup is narrowed by custom parameters from the
 * opener. Whenever the chosen task changes, showEntryParam rebuilds the entryentity grid from the
 * task's parameters, shows parameters bound to the same variable as one row, and prefills values
 * the opener supplied. On OK, btnok may first ask for confirmation; runTask then turns the grid
 * back into a parameter map through getEntryParam, returns it and closes. getTaskIds is the one
 * source of the selected task ids for all these steps.
 */
package kd.epm.epdm.formplugin.check.record;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.etl.exception.EtlRunException;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;

public class CheckCollectionConfigPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    private static final String COLLECTION_TASK = "collectiontask";
    private static final String BTN_OK = "btnok";
    /**
     * Path from a task parameter row to its variable basedata; a non-null id there marks the
     * parameter as bound to a shared variable, which changes where its number, name and value come
     * from.
     */
    private static final String PARAM_VAR_KEY = "params.param_var_basedata";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
        // Routes the collectiontask lookup through beforeF7Select so its candidate list can be
        // narrowed.
        EpbsControlUtils.addF7SelectListener(getView(), this, COLLECTION_TASK);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        switch (name) {
            case COLLECTION_TASK:
                // The opener's tartype collection is translated through DataModelPresetHelper, and
                // the values of the returned map restrict datamodetar; when the param is absent,
                // no data model filter is added.
                Collection<Long> dataModeNumberList = (Collection<Long>) getView().getFormShowParameter().getCustomParam("tartype");
                List<QFilter> customQFilters = evt.getCustomQFilters();
                if (null != dataModeNumberList) {
                    customQFilters.add(new QFilter("datamodetar", "in", DataModelPresetHelper.getDataModelResMainIdMap(dataModeNumberList).values()));
                }
                // A task_id list further limits the lookup to those ids; when both custom params
                // are present, both filters go into the same list.
                Collection<Long> taskIds = (Collection<Long>) getView().getFormShowParameter().getCustomParam("task_id");
                if (null != taskIds) {
                    customQFilters.add(new QFilter("id", "in", taskIds));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button && BTN_OK.equals(((Button) source).getKey())) {
            btnok();
        }
    }

    protected void btnok() {
        List<Long> taskIds = getTaskIds();
        StringBuilder confirmMsg = new StringBuilder();
        String taskNumber =null;
        // Each selected task is reloaded; an EtlRunException is not fatal here but is collected as
        // number:message so the user can choose whether to run anyway.
        for (Long taskId : taskIds) {
            try {
                String selectFields = "tartype,multids,modeltar,bizmodeltarid,apptar,filters.filter_compare,filters.isvar,filters.filter_column,"
                        + "mapping_entries.tar_column,mapping_entries.src_column,mapping_entries.mappedtype,importmode,number";
                DynamicObject etlTaskInfo = BusinessDataServiceHelper.loadSingle(taskId, "epdm_etl_task", selectFields);
                taskNumber =  etlTaskInfo.getString("number");

            } catch (EtlRunException exception) {
                confirmMsg.append(taskNumber).append(":").append(exception.getMessage());

            }

        }
        // With no collected messages the task runs at once; otherwise a confirm box shows them and
        // confirmCallBack decides.
        if (StringUtils.isEmpty(confirmMsg.toString())) {
            runTask();
        } else {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmRun", this);
            this.getView().showConfirm(confirmMsg.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }


    }

    private void runTask() {
        // getEntryParam throws KDBizException for a missing task or an empty value; then close is
        // never reached and the dialog stays open for correction.
        this.getView().returnDataToParent(getEntryParam());
        this.getView().close();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Only the confirmRun callback with a Yes result proceeds; any other result leaves the
        // dialog open.
        if (StringUtils.equals("confirmRun", evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            runTask();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Label label = this.getControl("labelap");
        label.setText(ResManager.loadKDString("选择采集任务后动态显示的参数是数据查询所需要的条件，如您输入不合法可能导致您无法采集到所需要的数据，"
                        + "参数格式有疑可检查EPM数据中心->集成服务->采集任务->启动方案中的参数绑定。"
                , "CheckCollectionConfigPlugin_1", "epm-epml-formplugin", new Object[0]));
        this.getModel().setValue("tiptitle", ResManager.loadKDString("注意事项：", "CheckCollectionConfigPlugin_2", "epm-epml-formplugin", new Object[0]));
        // Preselects the task the opener passed under id and builds the grid for it, so the dialog
        // opens with its parameters already shown.
        this.getModel().setValue(COLLECTION_TASK, this.getView().getFormShowParameter().getCustomParam("id"));
        showEntryParam();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Any change of the task, including clearing it, rebuilds the grid.
        if (COLLECTION_TASK.equals(name)) {
            showEntryParam();
        }
    }

    protected List<Long> getTaskIds() {
        long taskId = IDUtils.toLong2(this.getModel().getValue(COLLECTION_TASK + "_id"));
        // An empty list, never null, stands for no selection, so callers test emptiness; otherwise
        // the list holds exactly one id.
        return IDUtils.isNull(taskId) ? Collections.emptyList() : Collections.singletonList(taskId);
    }

    protected void showEntryParam() {
        // The grid is cleared first so that switching or clearing the task never leaves rows of
        // the previous one.
        this.getModel().deleteEntryData("entryentity");
        if (CollectionUtils.isEmpty(getTaskIds())) {
            return;
        }
        Map<String, Object> mustInputParam =(Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("mustInputParam");
        Map<String, Object> mustInputParamVal =(Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("mustInputParam_Val");
        // The opener's maps are copied because matched keys are removed below; whatever remains
        // afterwards is the set of required parameters the task lacks.
        mustInputParam = mustInputParam == null ? new HashMap<>(): new HashMap<>(mustInputParam);
        mustInputParamVal = mustInputParamVal == null ? new HashMap<>(): new HashMap<>(mustInputParamVal);
        DynamicObjectCollection params = EPDMETLTaskHelper.getParamsByTaskIds(getTaskIds());
        Set<Long> varIds = new HashSet<>(params.size());
        int row = 0;
        for (int i = 0; i < params.size(); i++) {
            DynamicObject param = params.get(i);
            Long varId = param.getLong(PARAM_VAR_KEY);
            boolean isvar =IDUtils.isNotNull(varId);
            // a variable shared by several parameters is shown only once
            if (isvar && varIds.contains(varId)) {
                continue;
            }
            // Plain parameters add a null id, which HashSet accepts; they never reach the skip
            // because isvar is false for them.
            varIds.add(varId);
            this.getModel().batchCreateNewEntryRow("entryentity",1);
            // Variable-bound rows show the variable's number and name instead of the parameter's
            // own, and that number is the key matched against mustInputParam_Val.
            String number =param.getString(isvar ?"params.param_var_basedata.number" :"params.param_number");
            String name = param.getString(isvar?"params.param_var_basedata.name" :"params.param_name");
            Object value;
            if (isvar){
                // A prefilled value is consumed with remove, so only the first row with that
                // number receives it; later rows with the same number fall back to the task's own
                // param_value.
                value = mustInputParamVal.containsKey(number)? mustInputParamVal.remove(number):param.getString("params.param_value");
            }else {
                value = mustInputParam.containsKey(number)? mustInputParam.remove(number):param.getString("params.param_value");
            }
            this.getModel().setValue("param_number", number, row);
            this.getModel().setValue("param_name", name, row);
            this.getModel().setValue("param_value", value, row);
            // Each row keeps either the variable or the task reference, and getEntryParam groups
            // rows by exactly these two fields.
            if (isvar){
                getModel().setValue("var",varId,row);
            }else{
                getModel().setValue("task", param.getLong("id"), row);
            }
            row++;

        }
        // Example: mustInputParam {org=A, cur=B} against a task whose parameters are org and
        // period leaves {cur=B}, so the tip lists [cur] and the task is cleared, after which
        // getEntryParam rejects OK until a task is chosen again.
        if (mustInputParam.isEmpty()==false){
           this.getView().showTipNotification(String.format(
                   ResManager.loadKDString("采集任务必须包含如下字段：%s。", "CheckCollectionConfigPlugin_3",
                    "epm-epml-formplugin",new Object[0]), mustInputParam.keySet()));
            this.getModel().setValue(COLLECTION_TASK,null);
        }
        if (mustInputParamVal.isEmpty()==false){
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("采集任务必须包含如下动态参数字段：%s。", "CheckCollectionConfigPlugin_4",
                            "epm-epml-formplugin",new Object[0]), mustInputParamVal.keySet()));
            this.getModel().setValue(COLLECTION_TASK,null);
        }
    }

    /**
     * Builds the map returned to the parent: the task id plus a value for every task parameter,
     * keyed by parameter number.
     */
    protected Map<String, Object> getEntryParam() {
        List<Long> taskIds = getTaskIds();
        if (CollectionUtils.isEmpty(taskIds)) {
            throw new KDBizException(ResManager.loadKDString("请选择采集任务。", "CheckCollectionConfigPlugin_5", "epm-epml-formplugin", new Object[0]));
        }
        // One value map per task id, each seeded with the id by newParamsByTaskId.
        Map<Long, Map<String, Object>> muitlTask = new HashMap<>(taskIds.size());
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        Map<String, Object> mustInputParamVal =(Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("mustInputParam_Val");
        if (CollectionUtils.isNotEmpty(entry)) {
            // Rows are split by their task or var reference, and each group becomes a param_number
            // to param_value map; on duplicate numbers the first row wins.
            Map<Long, List<DynamicObject>> taskParamsMap = entry.stream().filter(e -> !Objects.isNull(e.get("task"))).
                    collect(Collectors.groupingBy(e -> (Long) e.getDynamicObject("task").getPkValue()));
            Map<Long, Map<String, Object>> taskParamsValueMap = taskParamsMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                            e -> e.getValue().stream().collect(Collectors.toMap(t -> t.getString("param_number"),
                                    t -> t.getString("param_value"), (v1, v2) -> v1))));
            Map<Long, List<DynamicObject>> varMap = entry.stream().filter(e -> !Objects.isNull(e.get("var"))).
                    collect(Collectors.groupingBy(e -> (Long) e.getDynamicObject("var").getPkValue()));
            Map<Long, Map<String, Object>> varValueMap = varMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                    e -> e.getValue().stream().collect(Collectors.toMap(t -> t.getString("param_number"),
                            t -> t.getString("param_value"), (v1, v2) -> v1))));
            // Parameters are reloaded rather than read from the grid because the grid holds one
            // row per variable, while every bound parameter needs its own entry.
            DynamicObjectCollection params = EPDMETLTaskHelper.getParamsByTaskIds(taskIds);
            for (DynamicObject param : params) {
                Long taskId = param.getLong("id");
                Long varId = param.getLong(PARAM_VAR_KEY);
                boolean isvar = IDUtils.isNotNull(varId);
                String paramNumber = param.getString("params.param_number");
                String varNumber = isvar ? param.getString("params.param_var_basedata.number") : paramNumber;
                Map<String, Object> valueMap = muitlTask.computeIfAbsent(taskId, e -> newParamsByTaskId(taskId));
                Map<String, Object> taskValue = taskParamsValueMap.getOrDefault(taskId, Collections.emptyMap());
                // Grid values for the variable are overlaid with the opener's mustInputParam_Val,
                // so those preset values win over edits made in the grid; the copy keeps putAll
                // from altering varValueMap.
                Map<String, Object> varValue = new HashMap<>(varValueMap.getOrDefault(varId, Collections.emptyMap()));
                if (mustInputParamVal!=null){
                    varValue.putAll(mustInputParamVal);
                }
                // Variable-bound parameters are looked up by the variable number but stored under
                // their own param_number, so all parameters sharing a variable get the same value.
                // Example: task 101 with plain a (grid 1) and b bound to variable vn (grid x)
                // gives {id=101, a=1, b=x}.
                Object value = isvar ? varValue.get(varNumber) : taskValue.get(paramNumber);
                // Any empty value aborts the whole build; the message names the variable number,
                // or the parameter number for plain parameters.
                if (StringUtils.isEmpty(D.s(value))){
                    throw new KDBizException(String.format(ResManager.loadKDString("%s：参数赋值不能为空。", "CheckCollectionConfigPlugin_6", "epm-epml-formplugin", new Object[0]), varNumber));
                }
                valueMap.put(paramNumber, value);
            }
            // Tasks that have no parameters still get a map holding just their id.
            taskIds.stream().filter(taskId -> !muitlTask.containsKey(taskId)).forEach(taskId -> {
                Map<String, Object> map = muitlTask.computeIfAbsent(taskId, e -> newParamsByTaskId(taskId));
            });
        } else {
            taskIds.forEach(taskId -> {
                Map<String, Object> map = muitlTask.computeIfAbsent(taskId, e -> newParamsByTaskId(taskId));
            });
        }
        // Only the first task's map is returned; with the singleton list from getTaskIds that is
        // the selected task.
        return muitlTask.get(taskIds.get(0));
    }


    /**
     * Starts a per-task parameter map whose id entry identifies the task for the parent; parameter
     * values are added next to it.
     */
    protected Map<String, Object> newParamsByTaskId(Long taskId) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("id", taskId);
        return map;
    }
}
