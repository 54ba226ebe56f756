/*
 * Runs single-row actions on ETL task lists (enable, disable, deploy, start, retry, terminate) and
 * saves the status changes that result. act refuses to run on more than one key. It then asks the
 * subclass's getRowsByStatus for the rows whose status is in the allowed list and dispatches on
 * the action id to a handler. Each handler calls IscxService and adds the rows it handled to a
 * shared updates list, which act saves and reports on. Deploy is the exception: it is handed to an
 * operation object and skips that save step. start also writes one running-status tracking record
 * per task the service actually started, and writeLog tags operation-log entries with the business
 * numbers of the affected records.
 */
package kd.epm.epdm.formplugin.etl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.formplugin.etl.operation.EtlTaskOpFactory;
import kd.epm.epdm.formplugin.etl.operation.OperationAgs;

public abstract class AbstractEtlListPlugin extends AbstractBaseListPlugin {
    /**
     * Action id a child form closes with when the list behind it should be reloaded.
     */
    public static final String REFRESH = "refresh_list";

    /**
     * 监听回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only a ListView can be refreshed; any other view type ignores the callback.
        if (REFRESH.equals(closedCallBackEvent.getActionId()) && this.getView() instanceof ListView) {
            ListView listView = (ListView) this.getView();
            listView.refresh();
        }
    }

    /**
     * Implementations return only the rows among primaryKeyValues whose status is in states; an
     * empty array makes act report that the task status does not qualify.
     */
    public abstract DynamicObject[] getRowsByStatus(List<ETLStatusEnum> states, Object[] primaryKeyValues);

    /**
     * 执行操作
     */
    public void act(Object[] primaryKeyValues, String actId, String actName, ETLStatusEnum[] currList, ETLStatusEnum tar) {
        // With two or more selected keys an error is shown and nothing runs; a single key, or
        // none, goes on to the status query.
        if (primaryKeyValues.length > 1) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("系统不支持多任务%s，请选择一条数据进行操作。", "AbstractEtlListPlugin_1", "epm-epml-formplugin", new Object[0]), actName));
            return;
        }
        try {
            IscxService service = new IscxService();
            DynamicObject[] objects = this.getRowsByStatus(Arrays.asList(currList), primaryKeyValues);
            List<DynamicObject> updates = new ArrayList<>();
            // Set only for deploy, whose operation reports its own outcome, so the generic save
            // and notification below are skipped for it.
            boolean isAsync = false;
            String succMsg = String.format(ResManager.loadKDString("%s成功。", "AbstractEtlListPlugin_2", "epm-epml-formplugin", new Object[0]), actName);
            if (objects.length > 0) {
                switch (actId) {
                    case "enable":
                        enable(objects, tar, service, updates);
                        break;
                    case "disable":
                        disable(objects, tar, service, updates);
                        break;
                    case "deploy":
                        isAsync = true;
                        OperationAgs operationAgs = new OperationAgs();
                        // The deploy operation receives just the primary keys of the rows that
                        // passed the status filter, plus the view to report into.
                        List<Object> idList = Arrays.stream(objects).map(DataEntityBase::getPkValue).collect(Collectors.toList());
                        operationAgs.setObjIds(idList);
                        operationAgs.setFormView(this.getView());
                        EtlTaskOpFactory.getEtlTaskOperation("deploy").execute(operationAgs);
                        break;
                    case "start":
                        start(objects, service, updates);
                        break;
                    case "retry":
                        retry(objects, tar, service, updates);
                        // Retry and terminate only send a command, so the success text tells the
                        // user to check the task status later rather than claiming completion.
                        succMsg = String.format(ResManager.loadKDString("%s指令发送成功，请稍后观察任务状态。", "AbstractEtlListPlugin_3", "epm-epml-formplugin", new Object[0]), actName);
                        break;
                    case "terminate":
                        tryTerminate(objects, tar, service, updates);
                        succMsg = String.format(ResManager.loadKDString("%s指令发送成功，请稍后观察任务状态。", "AbstractEtlListPlugin_3", "epm-epml-formplugin", new Object[0]), actName);
                        break;
                }
                // For every synchronous action, updates holds exactly the rows a handler acted on.
                // An empty list means the handler accepted none, for example when start gets no
                // positive deploy id for any row.
                if (!isAsync) {
                    if (!updates.isEmpty()) {
                        // Rebuilds objects from updates so that only the handled rows, not every
                        // matched row, are passed to the array-based save.
                        objects = new DynamicObject[updates.size()];
                        int i = 0;
                        for (DynamicObject obj : updates) {
                            objects[i++] = obj;
                        }
                        // Saving happens before the refresh so the reloaded list shows the new
                        // status values.
                        SaveServiceHelper.save(objects);
                        if (this.getView() instanceof ListView) {
                            ListView listView = (ListView) this.getView();
                            listView.refresh();
                        }
                        this.getView().showSuccessNotification(succMsg);
                    } else {
                        // Rows matched the status filter, but the handler added none of them to
                        // updates.
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s失败，没有符合条件的任务。", "AbstractEtlListPlugin_4", "epm-epml-formplugin", new Object[0]), actName));
                    }
                }
            } else {
                // No selected row is in any of the allowed current statuses.
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s失败，任务状态不符合要求。", "AbstractEtlListPlugin_5", "epm-epml-formplugin", new Object[0]), actName));
            }
        } catch (Exception e) {
            // The failure is shown with the exception text and then rethrown, so the caller still
            // sees the exception. Any rows already changed in memory are never saved, because the
            // save comes after the switch.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s失败:%2$s。", "AbstractEtlListPlugin_6", "epm-epml-formplugin", new Object[0]), actName, e.getMessage()));
            throw e;
        }
    }

    /**
     * 启用
     */
    public void enable(DynamicObject[] objects, ETLStatusEnum tar, IscxService service, List<DynamicObject> updates) {
        // Null entries are skipped. Each row's status is set to tar, the service enables it by id,
        // and the row is queued for act to save.
        for (DynamicObject obj : objects) {
            if (null == obj) continue;
            obj.set("status", tar.getNumber());
            long id = obj.getLong("id");
            service.enable(id);
            updates.add(obj);
        }
    }

    /**
     * 重试
     */
    public abstract void retry(DynamicObject[] objects, ETLStatusEnum tar, IscxService service, List<DynamicObject> updates);

    /**
     * 禁用
     */
    public abstract void disable(DynamicObject[] objects, ETLStatusEnum tar, IscxService service, List<DynamicObject> updates);

    /**
     * 终止
     */
    public abstract void tryTerminate(DynamicObject[] objects, ETLStatusEnum tar, IscxService service, List<DynamicObject> updates);

    /**
     * 启动任务
     */
    public void start(DynamicObject[] objects, IscxService service, List<DynamicObject> tasks) {
        // Tracking records are collected here and saved in one batch at the end; task rows go into
        // tasks so act saves them and shows success.
        List<DynamicObject> runningStates = new ArrayList<>();
        for (DynamicObject obj : objects) {
            if (null == obj) continue;
            long id = obj.getLong("id");
            // A positive return value is the deploy id of the started run; zero or a negative
            // value means the start failed, and the row is left out entirely.
            long deployId = service.start(id);
            // 只有成功时,才会插入数据
            if (deployId > 0) {
                tasks.add(obj);
                // 发布成功
                DynamicObject oState = BusinessDataServiceHelper.newDynamicObject("epdm_etl_running_status");
                // Each tracking record links the task id to its deploy id and starts in Running
                // status, stamped with the current user as both creator and modifier.
                oState.set("task", id);
                oState.set("deployid", deployId);
                oState.set("status", ETLStatusEnum.Running.getNumber());
                oState.set("creater", UserUtils.getUserId());
                oState.set("modifier", UserUtils.getUserId());
                runningStates.add(oState);
            }
        }

        // 状态跟踪记录
        if (!runningStates.isEmpty()) {
            // Copies the records into an array for the batch save; the block is skipped when no
            // task started, so no empty save is issued.
            DynamicObject[] rows = new DynamicObject[runningStates.size()];
            int i = 0;
            for (DynamicObject obj : runningStates) {
                rows[i++] = obj;
            }
            SaveServiceHelper.save(rows);
        }
    }

    @Override
    public void writeLog(String entityNumber, String baseEntity, IOperationTypeInfo opName, Object[] primaryKeyValues) {
        // The description stays null when no keys are given or the entity is not a basedata type,
        // so the log entry then carries no record numbers.
        MultiLangEnumBridge opDescriotion = null;
        if (primaryKeyValues != null) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseEntity);
            if (dataEntityType instanceof BasedataEntityType) {
                BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
                String numberProperty = basedataEntityType.getNumberProperty();
                // Only the entity's number property is queried for the given ids. For example, ids
                // [1, 2] with numbers "A" and "B" yield the description "编码：A,B".
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(baseEntity, numberProperty, new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
                List<String> numbers = dynamicObjects.stream().map(o -> o.getString(numberProperty)).collect(Collectors.toList());
                opDescriotion = new MultiLangEnumBridge("编码：%s", "AbstractEtlListPlugin_7", "epm-epml-formplugin", String.join(",", numbers));
            }

        }
        OperationLogUtil.writeLog(entityNumber, opName, opDescriotion);
    }

}
