/*
 * Provides a debug form for building and running the jobs of a task. The selected "task" value
 * drives three things: the filtered job list, the job and parent-job F7 lookups, and an entry grid
 * of job-to-parent links loaded from the stored job tree. After a successful operation, addjob
 * creates a job from the JSON text and job type, excutetask submits the tree built from the grid,
 * createsubmit creates and submits a rule, and openlog opens the log list. When a create returns a
 * task while none is selected, setting "task" runs propertyChanged's task branch, which reloads
 * the list and the grid. The isrule flag switches between the job buttons and the rule button.
 */
package kd.epm.epdm.formplugin.dbe;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.EntityOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;
import kd.epm.epbs.business.dataengine.schedule.helper.JobServiceHelper;
import kd.epm.epbs.common.enums.form.dbe.EpdmDbeJobTreeEnum;
import kd.epm.epbs.common.enums.form.dbe.EpdmDbeLogEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * 任务调试
 */
public class DbeDebugPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(DbeDebugPlugin.class);

    /**
     * These constants equal the operation keys and serve as switch case labels in
     * afterDoOperation.
     */
    private static final String addjob = "addjob";
    private static final String excutetask = "excutetask";
    private static final String newentry = "newentry";
    private static final String deleteentry = "deleteentry";
    private static final String openlog = "openlog";

    public DbeDebugPlugin() {
        super();
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        setJobListFilter();

        /**
         * 选择父任务、任务时，过滤效果
         */
        ((BasedataEdit)this.getControl("job")).addBeforeF7SelectListener(this);
        ((BasedataEdit)this.getControl("parentjob")).addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeBindData(EventObject e) {
        setJobListFilter();
        // Hides createsubmit at bind time; it stays hidden until isrule is switched on in
        // propertyChanged.
        if (null == this.getView().getFormShowParameter()){
            return;
        }
        //不显示规则节点的按钮
        this.getView().setVisible(false, new String[]{"createsubmit"});

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propkey = e.getProperty().getName();
        // Only the first change set entry is read: a DynamicObject or null for "task", a Boolean
        // for "isrule".
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propkey){
            // Changing the task reloads the job list and rebuilds the grid, copies the task name
            // into taskname and locks it; clearing the task unlocks taskname for typing.
            case "task":
                refreshJobList();
                refreshTrees();
                if (null != newValue){
                    this.getModel().setValue("taskname", ((DynamicObject)newValue).get("name"));
                }
                //已经有任务，不能再输入任务名
                this.getView().setEnable(null == newValue, new String[]{"taskname"});
                break;
            // When isrule is true, createsubmit is shown and addjob and excutetask are hidden;
            // when false, the reverse.
            case "isrule":
                //不显示规则节点的按钮
                this.getView().setVisible(!(Boolean) newValue, new String[]{"addjob", "excutetask"});

                //规则节点显示的按钮
                this.getView().setVisible((Boolean) newValue, new String[]{"createsubmit"});
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propKey = e.getProperty().getName();
        if("job".equals(propKey) || "parentjob".equals(propKey)){
            // With no task selected, getTaskId returns 0, so "task != 0" and "task = 0" together
            // match no jobs.
            e.getCustomQFilters().add(new QFilter("task", "!=", 0L));
            e.getCustomQFilters().add(new QFilter("task", "=", this.getTaskId()));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object src = args.getSource();
        if (src instanceof EntityOperate) {
            if ("save".equals(((EntityOperate)src).getOperateKey())) {

            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Stops only when a result exists and failed; a null result falls through to the operation
        // handling.
        if (null != e.getOperationResult() && !e.getOperationResult().isSuccess()){
            return;
        }

        String json = getValue("json_tag");
        String jobType = getValue("jobtype");

        String opKey = e.getOperateKey();
        switch (opKey){
            //新建任务
            case addjob:
                // Uses the current task id (0 when none), the form's app id, and the JSON and job
                // type read above.
                EPDMComputeRequest request = new EPDMComputeRequest(json, jobType, this.getTaskId(), this.getView().getFormShowParameter().getAppId());
                request.setTaskName(getValue("taskname"));
                EPDMComputeResponse response = JobServiceHelper.get().create(request);

                if (response.isSuccess()){
                    // With no task yet, the returned task is assigned and propertyChanged
                    // refreshes the list and grid; otherwise they are refreshed here directly.
                    if (IDUtils.isNull(this.getTaskId())){
                        this.getModel().setValue("task", response.getTaskId());
                    }else{
                        refreshJobList();
                        refreshTrees();
                    }
                    this.getView().showSuccessNotification(response.getMessage());
                }else{
                    this.getView().showErrorNotification(response.getMessage());
                }
                break;
            // Builds job number to parent job numbers from grid rows that have a job. For rows
            // (B,A), (C,A) and (A,none), grouping gives {A:[null], B:[A], C:[A]}, and removing
            // nulls turns A's list into an empty one.
            case excutetask:
                //获取树
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

                //提取job子节点
                Map<String, List<DynamicObject>> map = entryEntity.stream().filter(i -> null != i.getDynamicObject("job")).collect(Collectors.groupingBy(i-> i.getDynamicObject("job").getString("number")));
                //转换为jobnumber=> parent jobnumber
                Map<String, List<String>> trees =  map.entrySet().stream().collect(Collectors.toMap(i -> i.getKey(),
                        i -> i.getValue().stream().map(t->  null != t.get("parentjob") ? t.getDynamicObject("parentjob").getString("number") : null).collect(Collectors.toList())));

                //移除空值
                trees.entrySet().forEach(entry ->{entry.getValue().removeIf(Objects::isNull);});

                // Submits the tree for the current task; the result is shown as a notification
                // whether or not it succeeded.
                EPDMComputeResponse response2 = JobServiceHelper.get().submit(this.getTaskId(), trees);

                if (response2.isSuccess()){
                    this.getView().showSuccessNotification(response2.getMessage());
                }else{
                    this.getView().showErrorNotification(response2.getMessage());
                }
                // Converts the response to JSON, parses it again and prints it with null fields
                // and formatted dates into "excuteresult"; this runs on success and on failure.
                this.getModel().setValue("excuteresult", JSON.toJSONString(JSONObject.parseObject(SerializationUtils.toJsonString(response2)),  new SerializerFeature[] { SerializerFeature.PrettyFormat,
                        SerializerFeature.WriteMapNullValue,
                        SerializerFeature.WriteDateUseDateFormat }));


                break;
            case "createsubmit":
                //新建并下发规则节点
                EPDMComputeRequest request3 = new EPDMComputeRequest(json, jobType, null, this.getView().getFormShowParameter().getAppId());
                request3.setTaskName(getValue("taskname"));

                EPDMComputeResponse response3 = JobServiceHelper.get().createAndSubmitRule(request3);

                if (response3.isSuccess()){
                    if (IDUtils.isNull(this.getTaskId())){
                        this.getModel().setValue("task", response3.getTaskId());
                    }else{
                        refreshJobList();
                        refreshTrees();
                    }
                    this.getView().showSuccessNotification(response3.getMessage());
                }else{
                    this.getView().showErrorNotification(response3.getMessage());
                }
                this.getModel().setValue("excuteresult", JSON.toJSONString(JSONObject.parseObject(SerializationUtils.toJsonString(response3)),  new SerializerFeature[] { SerializerFeature.PrettyFormat,
                        SerializerFeature.WriteMapNullValue,
                        SerializerFeature.WriteDateUseDateFormat }));

                break;
            case openlog://打开日志
                // With no task selected, no filter is added and the log list opens unfiltered.
                List<QFilter> qFilters = new ArrayList<>(1);
                //有任务时按任务过滤日志
                if(IDUtils.isNotNull(this.getTaskId())) {
                    qFilters.add(new QFilter(EpdmDbeLogEnum.task.s(), "=", this.getTaskId()));
                }
                FormOpener.openBaseList(this, EpdmDbeLogEnum.getFormId(), null, "100%", "100%", qFilters, opKey);
                break;
            default:
                break;
        }
    }


    /**
     * 根据任务，设置任务列表的过滤条件
     */
    protected void setJobListFilter() {
        // The listener reads getTaskId each time the list loads, so the filter follows the current
        // task; with no task, "task = 0 and task != 0" yields an empty list.
        BillList billList = this.getControl("billlistap");

        billList.addSetFilterListener(listener -> {
            Long taskId = this.getTaskId();
            listener.getQFilters().add(new QFilter("task", "=", taskId).and("task", "!=", 0L));
        });
    }
    protected void refreshJobList(){
        BillList billList = this.getControl("billlistap");
        // Clears the selection first so selected rows from a previous task do not stay selected
        // after the reload.
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Returns 0L when no task is chosen, which is the value the task filters above are built
     * against.
     */
    protected Long getTaskId(){
        DynamicObject taskDyn = this.getValue("task");
        return null != taskDyn ? (Long) taskDyn.getPkValue() : 0L;
    }

    /**
     * Empties the collection and the model rows, so the grid stays empty when no task is set or
     * the task has no stored tree rows.
     */
    protected void refreshTrees(){
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
        //清空树模型

        entries.clear();
        this.getModel().deleteEntryData("entryentity");
        if (IDUtils.isNull(this.getTaskId())){
            return;
        }

        DynamicObjectCollection fields = QueryServiceHelper.query(EpdmDbeJobTreeEnum.getFormId(), String.join(",", EpdmDbeJobTreeEnum.job.s(), EpdmDbeJobTreeEnum.parentjob.s()),
                new QFilter[]{new QFilter(EpdmDbeJobTreeEnum.task.s(),"=", this.getTaskId())});

        if (CollectionUtils.isEmpty(fields)){
            return;
        }

        int row = 0;
        // Creates all rows at once; row i is then filled with the job and parent job of the i-th
        // query result.
        getModel().batchCreateNewEntryRow("entryentity", fields.size());
        //填充分录
        for (DynamicObject dy : fields){
            getModel().setValue(EpdmDbeJobTreeEnum.job.s(), dy.get(EpdmDbeJobTreeEnum.job.s()), row);
            getModel().setValue(EpdmDbeJobTreeEnum.parentjob.s(), dy.getLong(EpdmDbeJobTreeEnum.parentjob.s()), row);
            row ++;
        }


    }

}
