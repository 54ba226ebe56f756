// Stand-in for the host platform's scheduler client (kd.bos): a dispatched job is recorded as a task, a
// row of "sch_task" {id, name, taskclassname, params, status, data, user}; the tasks waiting are run
// in-process, one after the other, when runDispatched is called (the runner calls it once each step ends).
// A task gets its parameters back from their JSON, whole numbers as Long.
package kd.bos.schedule.executor;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostLog;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

public class JobClient {

    public static final String TASK_ENTITY = "sch_task";

    /** Records a task of the job, waiting to run, and returns its id. */
    public static String dispatch(JobInfo job) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", String.valueOf(MemoryStore.newId()));
        row.put("name", job.getName());
        row.put("taskclassname", job.getTaskClassname());
        row.put("params", JSON.toJSONString(job.getParams()));
        row.put("status", "SCHEDULED");
        row.put("user", RequestContext.get().getCurrUserId());
        MemoryStore.save(TASK_ENTITY, row);
        return (String) row.get("id");
    }

    /** The task of the id, or null when there is none. */
    public static TaskInfo queryTask(String taskId) {
        Map<String, Object> row = MemoryStore.find(TASK_ENTITY, taskId);
        if (row == null) {
            return null;
        }
        TaskInfo info = new TaskInfo();
        info.setId(String.valueOf(row.get("id")));
        info.setJobName((String) row.get("name"));
        info.setStatus((String) row.get("status"));
        info.setData((String) row.get("data"));
        return info;
    }

    /** Whole numbers as Long, the type of the host's ids, inside objects and arrays too. */
    private static Object wholeNumbersAsLong(Object value) {
        if (value instanceof Integer) {
            return Long.valueOf((Integer) value);
        }
        if (value instanceof Map) {
            ((Map<Object, Object>) value).replaceAll((k, v) -> wholeNumbersAsLong(v));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(JobClient::wholeNumbersAsLong);
        }
        return value;
    }

    /** Runs every waiting task; a task that throws ends FAILED with the error as its data. */
    public static void runDispatched() {
        List<Map<String, Object>> waiting = MemoryStore.select(TASK_ENTITY, new QFilter("status", "=", "SCHEDULED").toArray(), null);
        for (Map<String, Object> row : waiting) {
            Map<String, Object> done = new LinkedHashMap<>();
            done.put("id", row.get("id"));
            try {
                AbstractTask task = (AbstractTask) Class.forName((String) row.get("taskclassname")).newInstance();
                task.setTaskId(String.valueOf(row.get("id")));
                HostLog.add("task " + row.get("id") + " runs: " + row.get("name"));
                task.execute(RequestContext.get(), (Map<String, Object>) wholeNumbersAsLong(JSON.parseObject((String) row.get("params"))));
                done.put("status", "COMPLETED");
                done.put("data", JSON.toJSONString(task.getCustomData()));
            } catch (ReflectiveOperationException | RuntimeException e) {
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("error", String.valueOf(e.getMessage()));
                done.put("status", "FAILED");
                done.put("data", JSON.toJSONString(error));
            }
            MemoryStore.save(TASK_ENTITY, done);
        }
    }
}
