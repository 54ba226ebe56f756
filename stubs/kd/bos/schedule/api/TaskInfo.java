// Stand-in for the host platform's schedule task state (kd.bos): a run of a job, its status and the data
// it reported (JSON).
package kd.bos.schedule.api;

public class TaskInfo {

    private String id;

    private String jobName;

    private String status;

    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    /** SCHEDULED, COMPLETED or FAILED. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
