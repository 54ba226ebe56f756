// Stand-in for the base module's schedule helper (kd.epm.epbs): schedules of the scheduler (rows of
// "sch_schedule" {number, name, plan (cron), job: the number of its job}), task definitions (rows of
// "sch_taskdefine" {number, classname, app}), the schedule page of a schedule or of a new job.
package kd.epm.epbs.common.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScheduleUtil {

    public static void deleteSchedule(List<String> scheduleIds) {
        MemoryStore.delete("sch_schedule", new QFilter("id", "in", scheduleIds).toArray());
    }

    /** The id of the schedule of the job numbered so, or null. */
    public static Object getScheduleIdByJobNumber(String jobNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("sch_schedule", "id", new QFilter("job", "=", jobNumber).toArray());
        return row == null ? null : row.get("id");
    }

    /** The id of the task definition numbered so, made when there is none. */
    public static String createTaskDefine(String number, String className, String appId) {
        DynamicObject row = QueryServiceHelper.queryOne("sch_taskdefine", "id", new QFilter("number", "=", number).toArray());
        if (row != null) {
            return row.getString("id");
        }
        Map<String, Object> define = new LinkedHashMap<>();
        define.put("id", String.valueOf(MemoryStore.newId()));
        define.put("number", number);
        define.put("classname", className);
        define.put("app", appId);
        MemoryStore.save("sch_taskdefine", define);
        return (String) define.get("id");
    }

    /** The schedule page: of the schedule when there is one, else of a new schedule of the job (its number, class and parameters). */
    public static BillShowParameter openSchedulePage(Object scheduleId, String scheduleName, JobInfo jobInfo, Object extend) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("sch_schedule");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("name", scheduleName);
        if (scheduleId != null) {
            parameter.setPkId(scheduleId);
            parameter.setStatus(OperationStatus.EDIT);
        } else {
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setCustomParam("job", jobInfo.getNumber());
            parameter.setCustomParam("taskclassname", jobInfo.getTaskClassname());
            parameter.setCustomParam("params", jobInfo.getParams());
        }
        return parameter;
    }
}
