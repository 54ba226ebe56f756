// Stand-in for the base module's data engine job service (kd.epm.epbs): jobs are defined here (a task,
// epdm_dbe_task {name, app}, and its jobs, epdm_dbe_job {task, number, name, jobtype, json}) and a task's
// job tree is submitted (reported as a line), but the data engine is not part of this stand-in (see
// StartHelper): nothing runs, so no running task has jobs.
package kd.epm.epbs.business.dataengine.schedule.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostLog;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;

public class JobServiceHelper {

    private static final JobServiceHelper INSTANCE = new JobServiceHelper();

    public static JobServiceHelper get() {
        return INSTANCE;
    }

    /** The numbers of the running jobs of a data engine task. */
    public List<String> getJobNumbers(Object dbeTaskId) {
        return Collections.emptyList();
    }

    /** Defines a job of the request in its task (a new task of the request's name when it names none); its definition must be JSON. */
    public EPDMComputeResponse create(EPDMComputeRequest request) {
        if (request.getJson() == null || request.getJson().trim().isEmpty()) {
            return new EPDMComputeResponse(false, ResManager.loadKDString("任务定义不能为空。", "JobServiceHelper_1", "epm-epbs-business"), request.getTaskId(), null);
        }
        try {
            JSON.parse(request.getJson());
        } catch (JSONException e) {
            return new EPDMComputeResponse(false, String.format(ResManager.loadKDString("任务定义不是JSON：%s", "JobServiceHelper_2", "epm-epbs-business"), e.getMessage()),
                    request.getTaskId(), null);
        }
        Long taskId = request.getTaskId();
        if (taskId == null || taskId == 0L) {
            Map<String, Object> task = new LinkedHashMap<>();
            task.put("name", request.getTaskName());
            task.put("app", request.getAppId());
            taskId = (Long) MemoryStore.save("epdm_dbe_task", task);
        }
        Map<String, Object> job = new LinkedHashMap<>();
        job.put("task", taskId);
        job.put("jobtype", request.getJobType());
        job.put("json", request.getJson());
        Long jobId = MemoryStore.newId();
        job.put("id", jobId);
        job.put("number", "JOB" + jobId);
        job.put("name", request.getJobType() + "-" + jobId);
        MemoryStore.save("epdm_dbe_job", job);
        return new EPDMComputeResponse(true, String.format(ResManager.loadKDString("任务JOB%s创建成功。", "JobServiceHelper_3", "epm-epbs-business"), jobId), taskId, job);
    }

    /** Submits the task's jobs as a tree (each job number with the numbers of its parents); every job must be one of the task's. */
    public EPDMComputeResponse submit(Long taskId, Map<String, List<String>> trees) {
        Set<String> jobs = new HashSet<>();
        QueryServiceHelper.query("epdm_dbe_job", "number", new QFilter("task", "=", taskId).toArray()).forEach(job -> jobs.add(job.getString("number")));
        List<String> unknown = new ArrayList<>();
        trees.forEach((job, parents) -> {
            if (!jobs.contains(job)) {
                unknown.add(job);
            }
            parents.stream().filter(parent -> !jobs.contains(parent)).forEach(unknown::add);
        });
        if (trees.isEmpty() || !unknown.isEmpty()) {
            String message = trees.isEmpty() ? ResManager.loadKDString("没有可下发的任务。", "JobServiceHelper_4", "epm-epbs-business")
                    : String.format(ResManager.loadKDString("任务%s不属于当前任务头。", "JobServiceHelper_5", "epm-epbs-business"), String.join(",", unknown));
            return new EPDMComputeResponse(false, message, taskId, trees);
        }
        HostLog.add("data engine: submit task " + taskId + ": " + trees);
        return new EPDMComputeResponse(true, ResManager.loadKDString("下发成功。", "JobServiceHelper_6", "epm-epbs-business"), taskId, trees);
    }

    /** Defines a rule job of the request and submits it alone. */
    public EPDMComputeResponse createAndSubmitRule(EPDMComputeRequest request) {
        EPDMComputeResponse created = create(request);
        if (!created.isSuccess()) {
            return created;
        }
        String number = ((Map<?, ?>) created.getData()).get("number").toString();
        return submit(created.getTaskId(), Collections.singletonMap(number, new ArrayList<>()));
    }
}
