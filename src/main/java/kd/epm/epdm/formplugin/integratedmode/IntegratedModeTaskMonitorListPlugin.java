/*
 * Lists run-monitor records for the tasks linked to one chosen data model, limited to a
 * creation-time range and, optionally, one run status. On new data the range is set from the first
 * of the current month to now, and the grid is loaded. Refresh and a change to the model field
 * reload the grid. init reads the filters from the model, finds the model's tasks and their
 * variable configs, queries the monitor records, looks up each task's number and name, and passes
 * each record to set to fill one row. Edits to the date range or run status take effect only on
 * the next reload.
 */
package kd.epm.epdm.formplugin.integratedmode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

public class IntegratedModeTaskMonitorListPlugin extends AbstractFormPlugin {

    public static final String DATE_RANGE = "daterangefield";
    /**
     * These build the keys daterangefield_startdate and daterangefield_enddate for the two ends of
     * the date range field.
     */
    public static final String START_DATE = DATE_RANGE + '_' + "startdate";
    public static final String END_DATE = DATE_RANGE + '_' + "enddate";

    public static final String REFRESH = "refresh";
    public static final String IM_MODEL_ID = "im_model_id";
    public static final String IM_MODEL = "im_model";
    public static final String RUN_STATUS = "runstatus";

    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap");
        this.addItemClickListeners(REFRESH);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Date date = new Date();
        // The deprecated Date(int, int, int) takes the year as an offset from 1900, which is what
        // getYear returns. The result is midnight on the first day of the current month; on any
        // day in March, for example, the start is March 1 00:00.
        Date start = new Date(date.getYear(), date.getMonth(), 1);
        this.getView().getModel().setValue(START_DATE, start);
        this.getView().getModel().setValue(END_DATE, new Date());
        this.init();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (REFRESH.equals(itemKey)) {
            this.init();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only a change to the model field triggers a reload. The model id itself is read from
        // IM_MODEL_ID inside init.
        if (IM_MODEL.equals(key)) {
            this.init();
        }
    }

    private void init() {
        Date startDate = (Date) this.getView().getModel().getValue(START_DATE);
        Date endDate = (Date) this.getView().getModel().getValue(END_DATE);
        Long dataModelId = (Long) this.getView().getModel().getValue(IM_MODEL_ID);
        String runStatus = (String) this.getView().getModel().getValue(RUN_STATUS);
        // Without a model id nothing is queried, and the grid keeps whatever rows it already had.
        if (IDUtils.isNull(dataModelId)) {
            return;
        }

        DynamicObjectCollection tasks = QueryServiceHelper.query("epdm_undm_task", "id,varcfg",
                new QFilter("linkmodelid", "=", dataModelId).toArray());
        List<Long> taskIds = CollectionUtils.isEmpty(tasks) ? new ArrayList<>(0)
                : tasks.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        // With no tasks the grid is cleared, so no rows of the previously selected model remain.
        if (CollectionUtils.isEmpty(taskIds)) {
            this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").clear();
            this.getView().updateView("entryentity");
            return;
        }
        // The variable config is kept per task, so each row shows its own task's value.
        Map<Long, String> taskId2VarCfg = new HashMap<>();
        for (DynamicObject task : tasks) {
            taskId2VarCfg.put(task.getLong("id"), task.getString("varcfg"));
        }

        // Both ends of the creation-time range are inclusive.
        QFilter filter = new QFilter("createtime", ">=", startDate);
        filter.and(new QFilter("createtime", "<=", endDate));
        filter.and(new QFilter("task", "in", taskIds));
        // An empty run status adds no status filter, so records of every status are listed.
        if (StringUtils.isNotEmpty(runStatus)) {
            filter.and(new QFilter("runstatus", "=", runStatus));
        }

        DynamicObjectCollection query = QueryServiceHelper.query("epdm_undm_tk_monitor",
                "number, err, runstatus, content, creatorid.name, createtime, modifytime, percent, task",
                filter.toArray());

        // The task ids found in the records are deduplicated and used to fetch each task's number
        // and name.
        Set<Long> collect = query.stream().map(x -> x.getLong("task")).collect(Collectors.toSet());

        QFilter filter11 = new QFilter("id", "in", collect);
        DynamicObjectCollection query1 = QueryServiceHelper.query("epdm_undm_task", "id, number, name",
                filter11.toArray());

        Map<Long, DynamicObject> id2Obj = query1.stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), element -> element));
        DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        dynamicObjectCollection.clear();
        for (DynamicObject dynamicObject : query) {
            DynamicObject obj = dynamicObjectCollection.addNew();
            // Each record gets the variable config of its own task from the map built above; a
            // task missing from it gives null.
            this.set(dynamicObject, obj, id2Obj, taskId2VarCfg.get(dynamicObject.getLong("task")));
        }
        this.getView().updateView("entryentity");
    }

    /**
     * Fills one grid row from one monitor record. The row's id is the task id rather than the
     * record's own id.
     */
    public void set(DynamicObject dynamicObject, DynamicObject obj, Map<Long, DynamicObject> id2Obj, String vaeCfg) {
        Long id = dynamicObject.getLong("task");
        Date start = dynamicObject.getDate("createtime");
        Date end = dynamicObject.getDate("modifytime");
        // When either timestamp is missing, cost_time is left unset.
        if (start != null && end != null) {
            // The elapsed milliseconds are split into whole seconds and the remainder; for
            // example, 2345 ms becomes 2 seconds and 345 milliseconds.
            long time = end.getTime() - start.getTime();
            int time1 = (int) (time / 1000L);
            long time2 = time % 1000;
            String format = String.format(ResManager.loadKDString("%1$s秒%2$s毫秒",
                            "IntegratedModeTaskMonitorListPlugin_0", "epm-epml-formplugin"),
                    time1, time2);
            obj.set("cost_time", format);
        }

        obj.set("id", id);
        obj.set("number", dynamicObject.get("number"));
        obj.set("execute_type", dynamicObject.get("runstatus"));
        obj.set("create_time", start);
        obj.set("modified_time", end);
        BigDecimal percent = (BigDecimal) dynamicObject.getBigDecimal("percent");
        // The stored fraction is scaled to a percentage; for example, 0.75 becomes 75.0.
        obj.set("percent", percent.doubleValue() * 100);
        obj.set("log", dynamicObject.get("err"));
        obj.set("executor", dynamicObject.get("creatorid.name"));

        // model_name and model_number take the task's name and number, and they stay unset when
        // the task was not found.
        if (id2Obj.containsKey(id)) {
            DynamicObject v = id2Obj.get(id);
            obj.set("model_name", v.get("name"));
            obj.set("model_number", v.get("number"));
        }
        obj.set("variable_params", vaeCfg);
    }
}
