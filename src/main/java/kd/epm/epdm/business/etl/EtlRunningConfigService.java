package kd.epm.epdm.business.etl;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.common.enums.ETLStatusEnum;

/**
 * Starts runs of ETL tasks on the integration platform. Each run is recorded in
 * epdm_etl_running_status with its parameters and the data stream (deployid) the platform started.
 */
public class EtlRunningConfigService {

    public static final String RUNNING_ENTITY = "epdm_etl_running_status";

    /** Starts the configured task; a missing or disabled task is refused, and so is one the platform does not start. */
    public RunningStatus setRunningParams(RunningConfig conf) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(conf.getTaskId(), "epdm_etl_task");
        if (task == null) {
            return new RunningStatus(404, ResManager.loadKDString("任务不存在。", "EtlRunningConfigService_1", "epm-epdm-business"));
        }
        if ("0".equals(task.getString("enable")) || "false".equals(task.getString("enable"))) {
            return new RunningStatus(400, ResManager.loadKDString("任务已禁用。", "EtlRunningConfigService_2", "epm-epdm-business"));
        }
        long deployId = new IscxService().start(conf.getTaskId(), conf.getParams());
        if (deployId <= 0) {
            return new RunningStatus(400, ResManager.loadKDString("任务未部署或未启用。", "EtlRunningConfigService_3", "epm-epdm-business"));
        }
        DynamicObject running = BusinessDataServiceHelper.newDynamicObject(RUNNING_ENTITY);
        running.set("task", conf.getTaskId());
        running.set("deployid", deployId);
        running.set("status", ETLStatusEnum.Running.getNumber());
        running.set("params", JSON.toJSONString(conf.getParams()));
        running.set("creator", RequestContext.get().getCurrUserId());
        running.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{running});
        return new RunningStatus(200, "");
    }
}
