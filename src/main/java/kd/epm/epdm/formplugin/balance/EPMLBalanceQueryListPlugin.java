/*
 * Replaces the bill list's data provider so that its row count and rows come from a
 * QueryBillListService. That service is bound to the data model id passed in the page's custom
 * parameter "dataModelId". Permission filters are applied each time a query builder is set, and
 * field-permission tips are shown after each page fetch. Toolbar operations start an export, open
 * the import start page, or open an ETL collection page. The export itself runs in confirmCallBack
 * only after the EXPORT_CONFIRM_BACK message box closes with Yes. When the collection page closes
 * with data, the result is logged and the list is refreshed.
 */
package kd.epm.epdm.formplugin.balance;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.balance.BalanceQueryHelper;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.importscheme.EPDMImportSchemeHelper;
import kd.epm.epdm.common.service.ExportBillListService;
import kd.epm.epdm.common.service.QueryBillListService;

public class EPMLBalanceQueryListPlugin  extends AbstractBaseListPlugin {
    private static final String REFRESH = "refresh";
    private static final String BTN_EXPORT = "btn_export";
    /**
     * 导入按钮
     */
    private static final String BTN_IMPORT = "btn_import";
    /**
     * 采集按钮
     */
    private static final String BTN_COLLECTION = "btn_collection";
    private static final String EXPORT_CONFIRM_BACK = "exportConfirmBack";
    @Override
    public void initialize() {
        super.initialize();
        BillList bill = this.getBillList();
        bill.setEnableCustomSum(false);
        // Read once here; the provider below and its service keep this id for the life of the
        // list.
        Long dataModelId = getDataModelId();
        bill.addCreateListDataProviderListener(e -> e.setListDataProvider(new ListDataProvider() {
            // Each provider instance gets its own service, bound to the list's entity, this plugin
            // and the captured model id.
            private QueryBillListService queryBillListService = new QueryBillListService(bill.getEntityId(),this,dataModelId);
            // Holds the rows from the most recent getData call so getQueryResult can hand back the
            // same rows.
            private DynamicObjectCollection result;

            @Override
            public void setQueryBuilder(QueryBuilder queryBuilder) {
                // The base builder is set first, then the service gets its permission filter for
                // the same model.
                super.setQueryBuilder(queryBuilder);
                /**
                 * 设置动态实体的权限控制条件
                 */
                BillListServicePermHelper.setPermQfilter(queryBillListService, dataModelId);
            }

            @Override
            public int getRealCount() {
                // The total comes from the service, so paging matches the rows that getData
                // returns rather than the base provider's query.
                return queryBillListService.getRealCount();
            }

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Creates an empty collection typed from a fresh object of the list's entity, so
                // the service fills rows of the exact type the list expects.
                DynamicObjectCollection data = new DynamicObjectCollection(BusinessDataServiceHelper.newDynamicObject(bill.getEntityId()).getDynamicObjectType(),null);
                queryBillListService.getData(data,start,limit);
                /**
                 * 动态实体的字段权限控制
                 */
                BillListServicePermHelper.noPermFieldsTip(EPMLBalanceQueryListPlugin.this.getView(),queryBillListService);
                // Cached for getQueryResult, which reads it back after the fetch.
                result = data;
                return data;
            }
            @Override
            public QueryResult getQueryResult() {
                QueryResult queryResult = super.getQueryResult();
                // Swaps the base provider's collection for the rows fetched through the service.
                queryResult.setCollection(result);
                return queryResult;
            }
        }));



    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        // Only the three button keys act here; any other operate key passes through the switch
        // with no effect.
        String itemKey = eventArgs.getOperateKey();
        switch (itemKey) {
            case EPMLBalanceQueryListPlugin.BTN_EXPORT:
                Long dataModelId = getDataModelId();
                BillList billList = this.getBillList();
                ExportBillListService exportBillListService = new ExportBillListService();
                exportBillListService.setDataModelId(dataModelId);
                /**
                 * 设置导出时动态实体的权限控制条件
                 */
                BillListServicePermHelper.setPermQfilterExportConfirm(exportBillListService, dataModelId,billList.getEntityId());
                // The confirm is tied to EXPORT_CONFIRM_BACK so confirmCallBack can start the
                // export; the trailing lambda does nothing.
                exportBillListService.exportConfirm(billList,new ConfirmCallBackListener(EXPORT_CONFIRM_BACK, this),e->{
                });
                break;
            case EPMLBalanceQueryListPlugin.BTN_IMPORT:
                EPDMImportSchemeHelper.openImportStartPage(getView(), getDataModelId(), null);
                break;
            case EPMLBalanceQueryListPlugin.BTN_COLLECTION:
                // BTN_COLLECTION doubles as the action id that closedCallBack matches when the
                // collection page closes.
                EPDMETLTaskHelper.openEtlCollectionPage(this, getDataModelId(),
                        ResManager.loadKDString("数据采集", "EPMLBalanceQueryListPlugin_1", "epm-epml-formplugin"), BTN_COLLECTION);
                break;

        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // A No or Cancel answer, or another callback id, skips the export.
        if (EXPORT_CONFIRM_BACK.equals(event.getCallBackId()) && MessageBoxResult.Yes == event.getResult()) {
            BalanceQueryHelper.export(this.getBillList(),getDataModelId(),e->{});
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        // A collection page closed without return data is ignored, so nothing is logged or
        // refreshed.
        if (BTN_COLLECTION.equals(event.getActionId()) && returnData != null) {
            collectionPageBack(returnData);
        }
    }

    protected void collectionPageBack(Object returnData) {
       // The helper's result message becomes the content of the operation log entry below.
       MultiLangEnumBridge resultMsg= EPDMETLTaskHelper.collectionPageBack(this.getView(), returnData, null);

        // 记录日志
        OperationLogUtil.writeLog(this.getView().getFormShowParameter().getAppId(),this.getBillList().getEntityId(), OperationTypeEnum.COLLECTION, resultMsg);
        // 刷新
        this.getView().invokeOperation(REFRESH);

    }

    protected Long getDataModelId() {
        // Set by the tree page when it opens this list as its "dataModelId" custom parameter.
        return D.l(this.getView().getFormShowParameter().getCustomParam("dataModelId"));
    }
}
