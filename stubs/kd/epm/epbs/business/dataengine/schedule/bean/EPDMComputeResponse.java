// Stand-in for the base module's answer of the data engine (kd.epm.epbs): success, a message, the task and
// what was done.
package kd.epm.epbs.business.dataengine.schedule.bean;

public class EPDMComputeResponse {

    private final boolean success;

    private final String message;

    private final Long taskId;

    private final Object data;

    public EPDMComputeResponse(boolean success, String message, Long taskId, Object data) {
        this.success = success;
        this.message = message;
        this.taskId = taskId;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Long getTaskId() {
        return taskId;
    }

    public Object getData() {
        return data;
    }
}
