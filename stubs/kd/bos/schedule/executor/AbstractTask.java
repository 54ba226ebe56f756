// Stand-in for the host platform's schedule task base (kd.bos): the scheduler runs execute, and the task
// reports data that is kept with its run (its progress would show on its progress page, which has nothing
// to show here). No one stops a task here.
package kd.bos.schedule.executor;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {

    private String taskId;

    private final Map<String, Object> customData = new LinkedHashMap<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    public String getTaskId() {
        return taskId;
    }

    void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /** Data the task reports; a key given again replaces the earlier value. */
    public void feedbackCustomdata(Map<String, Object> data) {
        customData.putAll(data);
    }

    Map<String, Object> getCustomData() {
        return customData;
    }

    /** The task's progress (percent) and what it is doing. */
    public void feedbackProgress(int percent, String message, Map<String, Object> data) {
    }

    /** Whether the user stopped the task. */
    public boolean isStop() {
        return false;
    }
}
