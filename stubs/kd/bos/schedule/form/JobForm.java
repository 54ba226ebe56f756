// Stand-in for the host platform's task progress page (kd.bos): dispatches a job and shows the page
// ("sch_taskprogress", custom parameter taskId) that follows its task; when the page closes it returns
// {taskinfo: the task as JSON}.
package kd.bos.schedule.form;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;

public class JobForm {

    public static final String PROGRESS_FORM = "sch_taskprogress";

    public static String dispatch(JobInfo job, IFormView view, CloseCallBack callBack) {
        String taskId = JobClient.dispatch(job);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PROGRESS_FORM);
        parameter.setCaption(job.getName());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("taskId", taskId);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
        return taskId;
    }

    /** What the progress page of the task returns when it closes. */
    public static Map<String, Object> returnData(String taskId) {
        return Collections.singletonMap("taskinfo", SerializationUtils.toJsonString(JobClient.queryTask(taskId)));
    }
}
