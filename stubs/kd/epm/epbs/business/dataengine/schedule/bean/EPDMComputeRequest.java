// Stand-in for the base module's request to the data engine (kd.epm.epbs): a job of a type defined by JSON,
// for a task (none: a new task of the name given) of an app.
package kd.epm.epbs.business.dataengine.schedule.bean;

public class EPDMComputeRequest {

    private final String json;

    private final String jobType;

    private final Long taskId;

    private final String appId;

    private String taskName;

    public EPDMComputeRequest(String json, String jobType, Long taskId, String appId) {
        this.json = json;
        this.jobType = jobType;
        this.taskId = taskId;
        this.appId = appId;
    }

    public String getJson() {
        return json;
    }

    public String getJobType() {
        return jobType;
    }

    public Long getTaskId() {
        return taskId;
    }

    public String getAppId() {
        return appId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }
}
