/*
 * Drives a picker page where the user chooses one or several deployed collection tasks, fills in
 * their query parameters and sends them back to the calling page. afterCreateNewData decides once
 * whether the page runs in multi mode, from the type of the "id" custom parameter, and keeps that
 * flag in the page cache. Every later step reads the flag through isMulti to pick which task field
 * to use. Choosing tasks, on creation or on change, rebuilds the parameter grid through
 * showEntryParam. The OK button loads each task, and getEntryParam then turns the grid back into a
 * per-task value map that is returned to the parent before the page closes.
 */
package kd.epm.epdm.formplugin.voucher;

import com.alibaba.fastjson.JSONArray;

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
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epdm.business.etl.exception.EtlRunException;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.enums.ETLStatusEnum;

/**
 * 各业务系统-数据采集-采集任务设置操作
 */
public class EPMDCollectionConfigPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Field keys for the single-select and multi-select task fields; only one of them is shown and
     * required at a time.
     */
    private static final String COLLECTION_TASK = "collectiontask";
    private static final String COLLECTION_TASK_MULTI = "collectiontask_multi";
    private static final String SUB_PAGE_ID_CACHE = "subPageId";
    private static final String BTN_OK = "btnok";

    private static final String FLEX_AREA = "paramsetting";
    private static final String PARAM_AREA = "param_area";
    /**
     * Page-cache key holding "true" or "false"; it must be written before getCollectionTaskKey is
     * first used, otherwise the single-task field is assumed.
     */
    private static final String IS_MULTI = "is_multi";

    /**
     * Path to the variable a task parameter is bound to; a non-null ID there means the parameter
     * takes a shared variable value instead of its own.
     */
    private static final String PARAM_VAR_KEY = "params.param_var_basedata";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
        // Both task fields get the same F7 filter, so whichever one is visible only offers
        // matching tasks.
        EpbsControlUtils.addF7SelectListener(this.getView(), this, COLLECTION_TASK, COLLECTION_TASK_MULTI);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        switch (name) {
            case COLLECTION_TASK:
            case COLLECTION_TASK_MULTI:
                // 根据模型过滤采集任务，取前端传值
                Object dataModeNumber = this.getView().getFormShowParameter().getCustomParam("tartype");
                List<QFilter> customQFilters = evt.getCustomQFilters();
                // The "tartype" parameter may be a single value or a collection; a collection such
                // as [a, b] becomes datamodetar in (a, b), and a missing value leaves the model
                // unfiltered.
                if (null != dataModeNumber) {
                    if (dataModeNumber instanceof Collection) {
                        customQFilters.add(new QFilter("datamodetar", "in", dataModeNumber));
                    } else {
                        customQFilters.add(new QFilter("datamodetar", "=", dataModeNumber));
                    }
                }
                // 追加status=已发布
                customQFilters.add(new QFilter("status", "=", ETLStatusEnum.Deployed.getNumber()));
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if ((source instanceof Button) && BTN_OK.equals(((Button) source).getKey())) {
            btnok();
        }
    }

    /**
     * 确定按钮操作
     */
    protected void btnok() {
        // Each selected task is loaded in turn; an EtlRunException message is collected instead of
        // stopping the loop, so all problems appear in one confirm box.
        List<Long> taskIds = getTaskIds();
        StringBuilder confirmMsg = new StringBuilder();
        String taskNumber = null;
        for (Long taskId : taskIds) {
            try {
                String selectFields = "tartype,multids,modeltar,bizmodeltarid,apptar,"
                        + "filters.filter_compare,filters.isvar,filters.filter_column,"
                        + "mapping_entries.tar_column,mapping_entries.src_column,mapping_entries.mappedtype,"
                        + "importmode,number";
                DynamicObject etlTaskInfo = BusinessDataServiceHelper.loadSingle(taskId,
                        "epdm_etl_task", selectFields);
                taskNumber = etlTaskInfo.getString("number");
            } catch (EtlRunException exception) {
                confirmMsg.append(taskNumber).append(":").append(exception.getMessage());
            }
        }
        // With no collected messages the data goes straight back; otherwise runTask waits for the
        // user's answer in confirmCallBack.
        if (StringUtils.isEmpty(confirmMsg.toString())) {
            runTask();
        } else {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmRun", this);
            this.getView().showConfirm(confirmMsg.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    private void runTask() {
        //子页面的确定按钮需要返回主页面对应的数据，完成后关闭子页面
        this.getView().returnDataToParent(getEntryParam());
        this.getView().close();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Only the "confirmRun" callback with a Yes result continues; any other answer leaves the
        // page open.
        if (StringUtils.equals("confirmRun", evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            this.runTask();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object source = parameter.getCustomParam("source");

        Label label = this.getControl("labelap");
        String text = ResManager.loadKDString(
                "选择采集任务后动态显示的参数是数据查询所需要的条件，" +
                        "如您输入不合法可能导致您无法采集到所需要的数据，参数格式有疑可检查EPM数据中心->集成服务->采集任务->" +
                        "启动方案中的参数绑定。", "EPMDCollectionConfigPlugin_2",
                "epm-epml-formplugin", new Object[]{});
        label.setText(text);
        this.getModel().setValue("tiptitle",
                ResManager.loadKDString("注意事项：", "EPMDCollectionConfigPlugin_3", "epm-epml-formplugin", new Object[]{}));


        // A JSONArray "id" means the caller passed several tasks; anything else is treated as one
        // task ID and read by D.l.
        Object idInfo = this.getView().getFormShowParameter().getCustomParam("id");
        boolean isMulti = idInfo instanceof JSONArray;
        this.getPageCache().put(IS_MULTI, String.valueOf(isMulti));

        String taskKey = getCollectionTaskKey();
        // In multi mode id becomes the first array element, or 0 for an empty array, and is then
        // used only for the lock check below.
        long id = isMulti
                ? (CollectionUtils.isNotEmpty((JSONArray) idInfo) ? ((JSONArray) idInfo).getLong(0) : 0L)
                : D.l(idInfo);
        // A non-empty array is set as the multi-field value; otherwise the single ID is set, so an
        // empty array puts 0 into the multi field.
        this.getModel().setValue(taskKey, isMulti && CollectionUtils.isNotEmpty(((JSONArray) idInfo))
                ? ((JSONArray) idInfo).toArray()
                : id);

        // Exactly one task field is visible and mandatory, matching the mode just cached.
        this.getView().setVisible(isMulti, COLLECTION_TASK_MULTI);
        this.getView().setVisible(!isMulti, COLLECTION_TASK);
        ((BasedataEdit) this.getControl(COLLECTION_TASK)).setMustInput(!isMulti);
        ((BasedataEdit) this.getControl(COLLECTION_TASK_MULTI)).setMustInput(isMulti);

        // 来源为emr，或已有任务且传入collectiontask_enable为false时
        if ("emr".equals(source) ||
                id > 0L && Boolean.FALSE.toString().equalsIgnoreCase((String) this.getView().getFormShowParameter()
                        .getCustomParam("collectiontask_enable"))) {
            // 采集任务不可修改
            this.getView().setEnable(Boolean.FALSE, taskKey);
        }

        // 参数构建
        showEntryParam();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only a change to the task field active in this mode rebuilds the grid; edits to
        // parameter values do not.
        if (getCollectionTaskKey().equals(name)) {
            showEntryParam();
        }
    }

    protected boolean isMulti() {
        // Reads the flag cached in afterCreateNewData and returns false if the flag was never
        // written.
        return Boolean.TRUE.toString().equals(this.getPageCache().get(IS_MULTI));
    }

    protected String getCollectionTaskKey() {
        return isMulti() ? COLLECTION_TASK_MULTI : COLLECTION_TASK;
    }

    /**
     * 获取任务值
     *
     * @return 所选采集任务ID列表
     */
    protected List<Long> getTaskIds() {
        Object task = this.getModel().getValue(getCollectionTaskKey());
        // A single-select field yields one DynamicObject whose primary key is the task ID.
        if (task instanceof DynamicObject) {
            return Collections.singletonList((Long) ((DynamicObject) task).getPkValue());
        } else if (task instanceof MulBasedataDynamicObjectCollection) {
            // A multi-select field holds link rows; each row's fbasedataid_id is one selected task
            // ID.
            return ((MulBasedataDynamicObjectCollection) task).stream()
                    .map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
        }
        // An unset field gives an empty list, which leads to an empty grid and a result with no
        // tasks.
        return Collections.emptyList();
    }

    protected void showEntryParam() {
        // 采集任务参数
        DynamicObjectCollection params = EPDMETLTaskHelper.getParamsByTaskIds(getTaskIds());
        boolean hasParams = CollectionUtils.isNotEmpty(params);
        this.getView().setVisible(hasParams, FLEX_AREA);

        IDataModel dataModel = this.getModel();
        // The grid is cleared before rebuilding, so switching tasks never leaves rows from the
        // previous selection.
        dataModel.deleteEntryData("entryentity");
        if (hasParams) {
            Set<Long> varIds = new HashSet<>(params.size());
            // i counts created rows rather than loop turns, because skipped duplicates create no
            // row.
            int i = 0;
            for (DynamicObject param : params) {
                // 同一变量只生成一行，多任务共用
                Long varId = param.getLong(PARAM_VAR_KEY);
                boolean isvar = IDUtils.isNotNull(varId);
                // Example: tasks 1 and 2 both bind variable 9, and task 1 also has an unbound
                // parameter p; the grid gets one row for variable 9 and one for p of task 1.
                // Unbound parameters are never skipped.
                if (isvar && varIds.contains(varId)) {
                    continue;
                }
                varIds.add(varId);
                dataModel.batchCreateNewEntryRow("entryentity", 1);

                // Variable-bound rows show the variable's number and name, so a shared row is
                // labelled by the variable and not by any one task's parameter.
                String number = param.getString(isvar ? "params.param_var_basedata.number" : "params.param_number");
                String name = param.getString(isvar ? "params.param_var_basedata.name" : "params.param_name");
                String value = param.getString("params.param_value");

                dataModel.setValue("param_number", number, i);
                dataModel.setValue("param_name", name, i);
                dataModel.setValue("param_value", value, i);

                // isvar-var字段绑定到var-单据; 否则-task
                if (isvar) {
                    // Each row fills exactly one of var and task; getEntryParam relies on this to
                    // tell shared values from task-specific ones.
                    dataModel.setValue("var", varId, i);
                } else {
                    dataModel.setValue("task", param.getLong("id"), i);
                }

                i++;
            }
        }
    }

    protected Map<String, Object> getEntryParam() {
        List<Long> taskIds = getTaskIds();
        // Collects, for each task ID, a map holding "id" plus one entry per parameter number.
        Map<Long, Map<String, Object>> muitlTask = new HashMap<>(taskIds.size());
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        // 构建参数值
        if (CollectionUtils.isNotEmpty(entry)) {
            // 任务独有参数-变量名称-变量值
            Map<Long, List<DynamicObject>> taskParamsMap = entry.stream().
                    filter(e -> !Objects.isNull(e.get("task")))
                    .collect(Collectors.groupingBy(e -> (Long) e.getDynamicObject("task").getPkValue()));
            // Task rows grouped by task ID and keyed by param_number; if one task has two rows
            // with the same number, the first value wins.
            Map<Long, Map<String, Object>> taskParamsValueMap = taskParamsMap.entrySet().stream()
                    .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().stream()
                            .collect(Collectors.toMap(t -> t.getString("param_number"),
                                    t -> t.getString("param_value"), (v1, v2) -> v1))));

            // 多任务多参数共用-变量值-变量名称
            Map<Long, List<DynamicObject>> varMap = entry.stream().
                    filter(e -> !Objects.isNull(e.get("var")))
                    .collect(Collectors.groupingBy(e -> (Long) e.getDynamicObject("var").getPkValue()));
            // Variable rows grouped by variable ID; their param_number holds the variable number
            // written by showEntryParam, which is why the lookup below uses varNumber.
            Map<Long, Map<String, Object>> varValueMap = varMap.entrySet().stream()
                    .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().stream()
                            .collect(Collectors.toMap(t -> t.getString("param_number"),
                                    t -> t.getString("param_value"), (v1, v2) -> v1))));

            // 参数关系
            DynamicObjectCollection params = EPDMETLTaskHelper.getParamsByTaskIds(taskIds);
            // The parameter list is read again so that each shared variable value is copied to
            // every task that uses the variable.
            for (DynamicObject param : params) {
                Long taskId = param.getLong("id");
                Long varId = param.getLong(PARAM_VAR_KEY);
                boolean isvar = IDUtils.isNotNull(varId);
                String paramNumber = param.getString("params.param_number");
                String varNumber = isvar ? param.getString("params.param_var_basedata.number") : paramNumber;

                Map<String, Object> valueMap = muitlTask.computeIfAbsent(taskId, e -> newParamsByTaskId(taskId));
                Map<String, Object> taskValue = taskParamsValueMap.getOrDefault(taskId, Collections.emptyMap());
                Map<String, Object> varValue = varValueMap.getOrDefault(varId, Collections.emptyMap());

                // Example: task 7 has parameter p1 bound to variable 9, numbered v, and the grid
                // row for 9 holds x; varValueMap is {9:{v:x}}, so task 7's map gets p1 = x.
                Object value = isvar ? varValue.get(varNumber) : taskValue.get(paramNumber);
                // A missing or empty value stops with an error naming the variable or parameter
                // number, before anything is returned to the parent.
                if (StringUtils.isEmpty(D.s(value))) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                                    "%s：参数赋值不能为空。", "EPMDCollectionConfigPlugin_5",
                                    "epm-epml-formplugin", new Object[]{}),
                            varNumber));
                }
                valueMap.put(paramNumber, value);
            }

            // 兜底(添加无参数的任务)
            taskIds.stream().filter(taskId -> !muitlTask.containsKey(taskId)).forEach(taskId -> {
                // Tasks without parameters still get their {"id": taskId} map, so the parent
                // receives every selected task.
                Map<String, Object> map = muitlTask.computeIfAbsent(taskId, e -> newParamsByTaskId(taskId));
            });
        } else {
            // 构建任务默认参数体
            taskIds.stream().forEach(taskId -> {
                // Without grid rows, every task gets only its ID map and no emptiness check runs.
                Map<String, Object> map = muitlTask.computeIfAbsent(taskId, e -> newParamsByTaskId(taskId));
            });
        }

        Map<String, Object> result = null;
        // Multi mode wraps the map under "multiids"; single mode returns the one task's map
        // directly, or null when no task is chosen.
        if (isMulti()) {
            result = new HashMap<>(4);
            result.put("multiids", muitlTask);
        } else {
            // 单任务-直接返回
            result = CollectionUtils.isNotEmpty(taskIds) ? muitlTask.get(taskIds.get(0)) : null;
        }
        return result;
    }

    /**
     * 构建边界参数（找不到参数时用）
     *
     * @param taskId 任务ID
     * @return 内存参数
     */
    protected Map<String, Object> newParamsByTaskId(Long taskId) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("id", taskId);
        return map;
    }

}
