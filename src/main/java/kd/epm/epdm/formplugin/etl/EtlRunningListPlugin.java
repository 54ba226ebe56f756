/*
 * Drives the list of ETL execution records (epdm_etl_running_status), each linked through deployid
 * to an iscx_data_stream whose state the list treats as the latest. While a page is packaged, each
 * row gets its run duration, and its local state is brought in line with the stream state and
 * saved. Hyperlinks open either the owning task or a list holding just the linked stream. Retry
 * and terminate hand the selected keys, their allowed current states and a target state to the
 * inherited act. This class supplies getRowsByStatus, retry and tryTerminate, which filter rows by
 * stream state and call IscxService. An operation log against the affected task ids is written
 * after each completed operation.
 */
package kd.epm.epdm.formplugin.etl;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.epdm.EtlUtil;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.common.enums.ETLStatusEnum;

/**
 * ETL执行记录列表
 *
 */
public class EtlRunningListPlugin extends AbstractEtlListPlugin {

    private final static Log log = LogFactory.getLog(EtlRunningListPlugin.class);

    /**
     * Used for every single-record and batch load here; it includes deployid and task.id so the
     * linked stream and task can be read from the loaded record.
     */
    public final String selectFields = "id,deployid,deployid.id,status,task.id";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        setListUnitStyle();
        super.afterBindData(e);
    }

    /**
     * Colours the deployid_state cell red on each row whose fifth data column equals "F". It
     * fetches every row currently in the list, from 0 up to the row count, so the loop index i is
     * also the row number given to setRow.
     */
    private void setListUnitStyle() {
        List<CellStyle> cellStyles = new ArrayList<CellStyle>();
        BillList billList = (BillList) this.getView().getControl("billlistap");

        List<List<Object>> rows = (List<List<Object>>) billList
                .getQingData(0, billList.getCurrentListAllRowCollection().size())
                .get("rows");

        for (int i = 0; i < rows.size(); i++) {
            List<Object> row = rows.get(i);
            String state = D.s(row.get(4));
            if ("F".equals(state)) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey("deployid_state");
                cellStyle.setRow(i);
                cellStyle.setForeColor("rgb(251,35,35)");
                cellStyles.add(cellStyle);
            }
        }
        billList.setCellStyle(cellStyles);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Before every page fetch, the cached iscx_data_stream data is dropped, so the stream
        // state read through deployid in beforePackageData is reloaded and not served from cache.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {

                BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("iscx_data_stream"));
                return super.getData(start, limit);
            }
        });
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection pageData = e.getPageData();
        for (DynamicObject row : pageData) {
            Date startTime = row.getDate("createtime");
            Date endTime = row.getDate("endtime");

            // Run time is the end time minus the create time in milliseconds, for example 90000
            // for a 90-second run, and is left unset when either time is null.
            if (null != startTime && null != endTime) {
                row.set("runtime", EtlUtil.formatDuring(endTime.getTime() - startTime.getTime()));
            }

            // 状态需要处理，根据第三方服务获得最新状态
            DynamicObject obj = row.getDynamicObject("deployid");
            if (null == obj) {
                continue;
            }

            // 第三方状态
            String iscState = obj.getString("state");
            String epmdState = row.getString("state");
            // When the two states already match, the row needs no change and no save.
            if (StringUtils.equals(iscState, epmdState)) {
                continue;
            }

            // A stream reporting RUN_S does not overwrite a local RUN_S1 or RUN_F, so those local
            // states are kept.
            if (ETLStatusEnum.RUN_S.getNumber().equals(iscState) &&
                    (ETLStatusEnum.RUN_S1.getNumber().equals(epmdState) ||
                            ETLStatusEnum.RUN_F.getNumber().equals(epmdState))) {
                continue;
            }

            // The page row is updated so the list shows the new state at once, and
            // updateRunningStatus saves it, with one load and one save for each changed row.
            row.set("state", iscState);
            this.updateRunningStatus(row.getPkValue(), iscState);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        // The default hyperlink action is cancelled and the task form opens in a new tab. It is
        // given the record's task id for editing only when the focused record and its task are
        // found. Otherwise the form opens with no primary key.
        if ("task_number".equals(args.getFieldName())) {
            args.setCancel(true);

            BaseShowParameter formShowParameter = new BaseShowParameter();
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), this.getBizAppId());
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.setFormId("epdm_etl_task");
            if (getFocusRowPkId() != null) {
                QFilter filter = new QFilter("id", "=", this.getFocusRowPkId());
                DynamicObject obj = BusinessDataServiceHelper.loadSingle("epdm_etl_running_status",
                        selectFields, new QFilter[]{filter});
                if (null != obj && null != obj.getDynamicObject("task")) {
                    formShowParameter.setPkId(obj.getDynamicObject("task").getLong("id"));
                    formShowParameter.setCustomParam("id", obj.getDynamicObject("task").getLong("id"));
                    formShowParameter.setCustomParam("actType", "edit");
                }
            }
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "refresh_list"));
            this.getView().showForm(formShowParameter);
        } else if ("deployid_number".equals(args.getFieldName())) {
            args.setCancel(true);
            if (getFocusRowPkId() != null) {
                QFilter filter = new QFilter("id", "=", this.getFocusRowPkId());
                DynamicObject obj = BusinessDataServiceHelper.loadSingle("epdm_etl_running_status",
                        selectFields, new QFilter[]{filter});
                DynamicObject stream = null == obj ? null : obj.getDynamicObject("deployid");

                if (null != stream) {
                    ListShowParameter para = new ListShowParameter();
                    para.setBillFormId("iscx_data_stream");
                    OpenStyleUtil.setRightOpenStyle4MainNewTabPage(para, this.getView(), this.getBizAppId());

                    para.getListFilterParameter().setFilter(
                            new QFilter("id", "=", stream.getLong("id")));

                    this.getView().showForm(para);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        OperationResult operationResult = args.getOperationResult();
        String operateKey = args.getOperateKey();
        // Only an explicit failure stops here; a null result continues, unlike the check in the
        // debug form.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        // The "operatename" option variable is passed both to act and to the operation log.
        String operateName = formOperate.getOption().getVariableValue("operatename");

        Object[] primaryKeyValues = null;
        switch (operateKey) {
            case "retrybtn":
                primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // Retry is allowed for records whose stream is in RUN_F, RUN_S or RUN_X, and moves
                // them to Running.
                this.act(primaryKeyValues, "retry", operateName,
                        new ETLStatusEnum[]{ETLStatusEnum.RUN_F, ETLStatusEnum.RUN_S, ETLStatusEnum.RUN_X},
                        ETLStatusEnum.Running
                );
                break;
            case "terminate":
                primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // Terminate is allowed only for records whose stream is RUN_R, and moves them to
                // Stopping.
                this.act(primaryKeyValues, "terminate", operateName,
                        new ETLStatusEnum[]{ETLStatusEnum.RUN_R},
                        ETLStatusEnum.Stopping
                );
                break;
            // All four keys share this lookup, but showLogListView acts only on btn_detail and
            // btn_dilog, so view_log and view_trace stop after the checks.
            case "view_log":
            case "view_trace":
            case "btn_dilog":
            case "btn_detail":

                primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // Only more than one selection is rejected; with nothing selected, the lookup
                // below still runs on the focused row.
                if (primaryKeyValues.length > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择一条数据。", "EtlRunningListPlugin_1", "epm-epml-formplugin", new Object[0]));
                    break;
                }

                // The record is found by the focused row, not the selected key, and the stream id
                // found from it is what the log views receive.
                QFilter filter = new QFilter("id", "=", this.getFocusRowPkId());
                DynamicObject obj = BusinessDataServiceHelper.loadSingle("epdm_etl_running_status",
                        selectFields, new QFilter[]{filter});
                if (null == obj) {
                    this.getView().showTipNotification(ResManager.loadKDString("执行记录不存在或者已经被删除。", "EtlRunningListPlugin_2", "epm-epml-formplugin", new Object[0]));
                    break;
                }

                DynamicObject stream = obj.getDynamicObject("deployid");
                if (null == stream) {
                    this.getView().showTipNotification(ResManager.loadKDString("执行记录不存在或者已经被删除。", "EtlRunningListPlugin_2", "epm-epml-formplugin", new Object[0]));
                    break;
                }

                this.showLogListView(stream.getLong("id"), operateKey);
                break;
        }

        // 写操作日志
        Object[] pks = null;
        // The log keys are the task ids of the selected records. One task with several records
        // gives repeated ids. For any key that matches no case above, primaryKeyValues stays null
        // and the log gets null keys.
        if (null != primaryKeyValues) {
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epdm_etl_running_status", "task.id",
                    new QFilter[]{new QFilter("id", "in", primaryKeyValues)}
            );
            pks = dynamicObjects.stream().map(o -> o.getLong("task.id")).toArray();
        }
        writeLog("epdm_etl_running_status", "epdm_etl_task", new OpCodeInfo(operateKey, operateName), pks);
    }

    /**
     * Loads the given records and keeps those whose linked stream state maps to one of the listed
     * statuses. Records without a stream are dropped, and the kept records stay in load order.
     */
    @Override
    public DynamicObject[] getRowsByStatus(List<ETLStatusEnum> currList, Object[] primaryKeyValues) {
        // 根据状态过滤
        QFilter filter = new QFilter("id", "in", primaryKeyValues);
        DynamicObject[] objects = BusinessDataServiceHelper.load("epdm_etl_running_status",
                selectFields, new QFilter[]{filter});

        List<DynamicObject> dynamicObjectList = new ArrayList<>();
        for (DynamicObject obj : objects) {
            DynamicObject stream = obj.getDynamicObject("deployid");
            if (null != stream
                    && currList.contains(ETLStatusEnum.getByNumber(stream.getString("state")))) {
                dynamicObjectList.add(obj);
            }
        }
        return dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]);
    }


    /**
     * Calls IscxService.retry for each record's stream. Only when that returns true does the
     * record get the target status and join the caller's updates list. Records without a stream,
     * or whose retry returns false, are left as they were.
     */
    @Override
    public void retry(DynamicObject[] objects, ETLStatusEnum tar, IscxService iscxService, List<DynamicObject> updates) {
        for (DynamicObject obj : objects) {
            DynamicObject stream = obj.getDynamicObject("deployid");
            if (null != stream) {
                long deployId = stream.getLong("id");
                if (iscxService.retry(deployId)) {
                    obj.set("status", tar.getNumber());
                    updates.add(obj);
                }
            }
        }
    }

    /**
     * Every record gets the target status before the stream check. Only records with a stream are
     * asked to terminate and added to updates. The return value of tryTerminate is not looked at.
     */
    @Override
    public void tryTerminate(DynamicObject[] objects, ETLStatusEnum tar, IscxService iscxService, List<DynamicObject> updates) {
        for (DynamicObject obj : objects) {
            obj.set("status", tar.getNumber());
            DynamicObject stream = obj.getDynamicObject("deployid");
            if (null != stream) {
                long deployId = stream.getLong("id");
                iscxService.tryTerminate(deployId);
                updates.add(obj);
            }
        }
    }

    @Override
    public void disable(DynamicObject[] objects, ETLStatusEnum tar,
                        IscxService iscxService, List<DynamicObject> updates) {
    }

    /**
     * btn_detail opens the execution detail report and btn_dilog opens the task log form, with the
     * stream id as "id" in both; any other key does nothing.
     */
    public void showLogListView(long id, String operateKey) {

        if ("btn_detail".equals(operateKey)) {

            showDiDetail(id);
        } else if ("btn_dilog".equals(operateKey)) {

            FormShowParameter p = new FormShowParameter();
            p.setFormId("epdm_task_log");
            p.setCustomParam("id", id);
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(p, this.getView(), this.getBizAppId());
            this.getView().showForm(p);
        }
    }

    /**
     * The report opens in ADDNEW status, with the stream id passed as the "batNo" custom
     * parameter.
     */
    private void showDiDetail(long id) {

        ReportShowParameter param = new ReportShowParameter();
        param.setStatus(OperationStatus.ADDNEW);
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(param, this.getView(), this.getBizAppId());
        param.setFormId("epdm_diexecutedetail");
        param.setCustomParam("batNo", id);
        this.getView().showForm(param);
    }

    /**
     * Reloads the full record by primary key so that the save writes a complete object with only
     * "state" changed.
     */
    public void updateRunningStatus(Object pkValue, String iscStatus) {

        DynamicObject runningObj = BusinessDataServiceHelper.loadSingle(pkValue, "epdm_etl_running_status");
        runningObj.set("state", iscStatus);
        SaveServiceHelper.save(new DynamicObject[]{runningObj});
    }
}
