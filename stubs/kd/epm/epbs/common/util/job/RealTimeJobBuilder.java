// Stand-in for the base module's real-time job builder (kd.epm.epbs): a job of a task class with its
// parameters, dispatched to the scheduler with its progress page shown (whether it can be stopped or
// moved to the background is the progress page's concern, not kept here).
package kd.epm.epbs.common.util.job;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobForm;

public class RealTimeJobBuilder {

    private final Map<String, Object> customParams = new LinkedHashMap<>();

    private String jobTitle;

    private String taskClassName;

    public RealTimeJobBuilder setCanStop(boolean canStop) {
        return this;
    }

    public RealTimeJobBuilder setJobInfoCanStop(boolean canStop) {
        return this;
    }

    public RealTimeJobBuilder setShowClose(boolean showClose) {
        return this;
    }

    public RealTimeJobBuilder setCanBackground(boolean canBackground) {
        return this;
    }

    public RealTimeJobBuilder setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
        return this;
    }

    public RealTimeJobBuilder setTaskClassName(String taskClassName) {
        this.taskClassName = taskClassName;
        return this;
    }

    public RealTimeJobBuilder addCustomParams(String key, Object value) {
        customParams.put(key, value);
        return this;
    }

    /** Dispatches the job and shows its progress page, which calls the plug-in back when it closes. */
    public String showForm(AbstractFormPlugin plugin, CloseCallBack callBack) {
        return showForm(plugin.getView(), callBack);
    }

    /** Dispatches the job and shows its progress page on the view. */
    public String showForm(IFormView view, CloseCallBack callBack) {
        JobInfo job = new JobInfo();
        job.setName(jobTitle);
        job.setAppId(view.getFormShowParameter().getAppId());
        job.setTaskClassname(taskClassName);
        job.setParams(customParams);
        return JobForm.dispatch(job, view, callBack);
    }
}
