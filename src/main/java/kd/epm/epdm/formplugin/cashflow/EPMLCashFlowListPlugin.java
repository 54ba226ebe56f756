/*
 * Backs the cash-flow list page. In initialize it hooks the bill list so that columns gain user
 * preset fields, counting and paging go through a QueryBillListService under permission filters,
 * and each page of rows is completed before it is packaged. Operation keys lead to three paths:
 * collection, export and import. Export shows a confirm box first, and confirmCallBack runs the
 * export only when that box returns Yes. Collection opens an ETL page under the action id
 * BTN_COLLECTION, and closedCallBack then starts the task with the returned parameters, notifies
 * the user and writes an operation log.
 */
package kd.epm.epdm.formplugin.cashflow;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.balance.EPMDBalanceServiceHelper;
import kd.epm.epdm.business.cashflow.EPMLCashFlowHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.business.importscheme.EPDMImportSchemeHelper;
import kd.epm.epdm.common.service.ExportBillListService;
import kd.epm.epdm.common.service.QueryBillListService;
import kd.epm.epdm.common.util.ListColumnEditUtil;

/**
 * 现金流表单列表插件
 */
public class EPMLCashFlowListPlugin extends AbstractBaseListPlugin {
    //列表标识
    private static final String BILL_LIST = "billlistap";
    //操作按钮标识
    private static final String BTN_COLLECTION = "btn_collection";
    /**
     * Callback id that ties the export confirm box to its handling in confirmCallBack.
     */
    private static final String EXPORT_CONFIRM_BACK = "exportConfirmBack";
    private static final String BTN_EXPORT = "btn_export";
    private static final String BTN_IMPORT = "btn_import";

    /**
     * 该方法在插件初始化时调用,可以用于加载插件中要使用的服务或数据。
     */
    @Override
    public void initialize() {
        super.initialize();
        // Every listener is registered here, before the list builds its columns and data.
        final BillList bill = getView().getControl(BILL_LIST);
        bill.addCreateListColumnsListener((BeforeCreateListColumnsArgs columnsArgs) -> EPMLCashFlowHelper.addUserPresetToCol(columnsArgs.getListColumns()));
        // The predicate passed selects only properties whose names start with "count".
        bill.addPackageDataListener(e-> ListColumnEditUtil.formatDecimalAndHideZero(e,(propertyName)-> propertyName.startsWith("count")));

        // Replaces the default data provider so that counting and paging both run through
        // QueryBillListService.
        bill.addCreateListDataProviderListener(e-> e.setListDataProvider(new ListDataProvider(){
            // One service per provider, shared by setQueryBuilder, getRealCount and getData, so
            // the permission filter set in setQueryBuilder applies to both the count and the page
            // data.
            private QueryBillListService queryBillListService = new QueryBillListService("epml_cashflow",this);

            @Override
            public void setQueryBuilder(QueryBuilder queryBuilder) {
                super.setQueryBuilder(queryBuilder);
                final DynamicObjectType dt = queryBuilder.getReturnEntityType();
                // Extra properties let each row carry these values, defaulting to "" and null, for
                // later filling before packaging.
                dt.registerSimpleProperty(new DynamicSimpleProperty("cashflowitemname", String.class, ""));
                dt.registerSimpleProperty(new DynamicSimpleProperty("currencybasefilter", DynamicObject.class, null));
                // Adjusts the filter list in place before the service queries with it.
                EPMLCashFlowHelper.dealCommonBaseDataFilter(queryBuilder.getFilters());
                BillListServicePermHelper.setPermQfilter(queryBillListService, DataModelPresetEnum.T_EPM_CASHFLOW);
            }

            @Override
            public int getRealCount() {
                return queryBillListService.getRealCount();
            }

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Calls the default provider with start 0 and limit 0; the service then fills that
                // collection for the requested start and limit.
                final DynamicObjectCollection data = super.getData(0, 0);
                queryBillListService.getData(data,start,limit);

                // Runs after each fetch so the tip reflects fields hidden by the permission
                // filter.
                BillListServicePermHelper.noPermFieldsTip(EPMLCashFlowListPlugin.this.getView(),queryBillListService);
                return data;
            }
        }));

        // Runs for each page before packaging: fields without an alias are queried and reference
        // fields converted on the page rows.
        bill.addBeforePackageDataListener((BeforePackageDataEvent e) -> {
            final DynamicObjectCollection pageData = e.getPageData();
            EPMLCashFlowHelper.queryNoAliasField(pageData);
            EPMLCashFlowHelper.convertRefField(pageData);
        });
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 初始化常用过滤项的默认值
        EPMDBalanceServiceHelper.initCommonFilterColumnsDefaultValue(args.getCommonFilterColumns());
        //初始化用户自定义过滤项
        DataModelPresetHelper.userSettingToFilterColumn(DataModelPresetEnum.T_EPM_CASHFLOW, args::addFilterColumn);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String itemKey = eventArgs.getOperateKey();
        // Any other operation key does nothing beyond the base handling.
        if(BTN_COLLECTION.equals(itemKey)){
            showVoucherCollectionPage();
        }else if(BTN_EXPORT.equals(itemKey)){
            BillList billList = (BillList)this.getControl("billlistap");
            ExportBillListService exportBillListService = new ExportBillListService();
            // The permission filter is set on the export service before the confirm box is built
            // from the list.
            BillListServicePermHelper.setPermQfilterExportConfirm(exportBillListService, DataModelPresetEnum.T_EPM_CASHFLOW);
            // The confirm carries EXPORT_CONFIRM_BACK so the user's answer returns to
            // confirmCallBack; the same filter adjustment as list queries is passed along.
            exportBillListService.exportConfirm(billList,new ConfirmCallBackListener(EXPORT_CONFIRM_BACK,this),EPMLCashFlowHelper::dealCommonBaseDataFilter);
        }else if(BTN_IMPORT.equals(itemKey)){
            EPDMImportSchemeHelper.openImportStartPage(getView(), DataModelPresetEnum.T_EPM_CASHFLOW.getId(), null);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (EXPORT_CONFIRM_BACK.equals(event.getCallBackId())) {
            // Only Yes exports; any other answer closes the box without exporting.
            if (MessageBoxResult.Yes == event.getResult()) {
                BillList billList = (BillList) this.getControl("billlistap");
                // Export applies dealCommonBaseDataFilter again so its filters match those of the
                // list.
                EPMLCashFlowHelper.export(billList, EPMLCashFlowHelper::dealCommonBaseDataFilter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The action id matches the one passed in showVoucherCollectionPage; null return data, as
        // when the page closes without submitting, is ignored.
        if(BTN_COLLECTION.equals(event.getActionId())){
            Object returnData = event.getReturnData();
            if(returnData != null){
                voucherCollectionPageBack(returnData);
            }
        }
    }

    /**
     * 显示采集页面
     */
    private void showVoucherCollectionPage(){
        // BTN_COLLECTION is passed as action id so closedCallBack can recognise this page closing.
        EPDMETLTaskHelper.openEtlCollectionPage(this, DataModelPresetEnum.T_EPM_CASHFLOW.getId(), ResManager.loadKDString("现金流采集", "EPMLCashFlowListPlugin_1",
                "epm-epml-formplugin"), BTN_COLLECTION);
    }

    /**
     * 采集页面回调
     * @param returnData 回传数据
     */
    private void voucherCollectionPageBack(Object returnData){
        // The returned map holds the task id under "id" and parameter values keyed by parameter
        // number.
        Map<?,?> map = (Map)returnData;
        RunningConfig conf = new RunningConfig();
        // Removing "id" leaves only parameter values; e.g. {"id": 10L, "org": "A01"} gives task
        // 10, and its parameter numbered "org" gets "A01" while parameters absent from the map get
        // null. A non-Long id throws ClassCastException.
        Long id = (Long)map.remove("id");
        conf.setTaskId(id);
        List<Map<String, Object>> list = EPDMETLTaskHelper.getParamConfigById(id,item->{
            Map fieldMap = (Map)item;
            fieldMap.put("value",map.get(fieldMap.get("number")));
        });
        // The filled parameter list is converted into the config's parameter form.
        conf.setParams(conf.listToParams(list));
        EtlRunningConfigService configService = new EtlRunningConfigService();
        RunningStatus runningStatus = configService.setRunningParams(conf);

        // The task number is looked up only for the message; an unknown task leaves it blank.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_etl_task", "number", new QFilter[]{new QFilter("id", "=", id)});
        String number = dynamicObject != null ? dynamicObject.getString("number") : "";

        MultiLangEnumBridge msg;
        // Code 200 counts as success; any other code shows failure with the status message
        // appended.
        if (200 == runningStatus.getCode()){
            msg = new MultiLangEnumBridge("编码：%s，采集任务启动成功。", "EPMLCashFlowListPlugin_2",
                    "epm-epml-formplugin", number );
            getView().showSuccessNotification(msg.loadKDString());
        }else{
            msg = new MultiLangEnumBridge("编码：%s，采集任务启动失败。", "EPMLCashFlowListPlugin_3",
                    "epm-epml-formplugin", number );
            getView().showErrorNotification(msg.loadKDString() + runningStatus.getMessage());
        }
        // The log is written in both cases with the same message shown to the user.
        OperationLogUtil.writeLog(getView().getFormShowParameter().getAppId(),
                getModel().getDataEntityType().getName(),
                new OperationTypeInfo("cashflow_collect",
                        new MultiLangEnumBridge("现金流余额采集", "EPMLCashFlowListPlugin_4",
                                "epm-epml-formplugin")), msg);
    }
}
