/*
 * Backs the accounting voucher list page: the page's list data provider is swapped for one whose
 * row count and page data come from a VoucherQueryBillListService over "epdm_voucherdesc", with
 * permission filtering applied. Toolbar operations arrive in afterDoOperation, which opens
 * voucher, template, collection or import pages, posts vouchers directly, or asks for confirmation
 * before export and delete. Each flow ends in confirmCallBack or closedCallBack, matched by the
 * callback id the opening code registered, and most of them finish by clearing the selection and
 * reloading the list. Every step works on the single "billlistap" list control and its current
 * selection.
 */
package kd.epm.epdm.formplugin.voucher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.constant.epdm.EPMDVoucherConstant;
import kd.epm.epbs.common.constant.epdm.EPMDVoucherDescConstant;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.business.importscheme.EPDMImportSchemeHelper;
import kd.epm.epdm.business.voucher.EPMDVoucherHelper;
import kd.epm.epdm.business.voucher.EPMDVoucherServiceHelper;
import kd.epm.epdm.business.voucher.ExportVoucherService;
import kd.epm.epdm.business.voucher.VoucherQueryBillListService;
import kd.epm.epdm.common.service.EPDMDBService;
import kd.epm.epdm.common.service.ExportBillListService;
import kd.epm.epdm.common.service.QueryBillListService;
import kd.epm.epdm.common.util.ListColumnEditUtil;
import kd.epm.epdm.common.util.ShowConfirmUtil;

/**
 * 会计凭证
 *
 */
public class EPMDVoucherListPlugin extends AbstractBaseListPlugin {

    private static final Log log = LogFactory.getLog(EPMDVoucherListPlugin.class);

    /**
     * Operation keys compared with getOperateKey in afterDoOperation; BTN_TEMPLATE_VOUCHER,
     * BTN_VOUCHER_COLLECTION and BTN_DELETE also serve as callback ids, so the code that opens a
     * page or confirm box and the callback that handles it must keep the same string.
     */
    private static final String BTN_TEMPLATE_VOUCHER = "btn_templatevoucher";
    private static final String BTN_NEW = "btn_new";
    private static final String BTN_POSTING = "btn_posting";
    private static final String BTN_VOUCHER_COLLECTION = "btn_vouchercollection";
    private static final String BTN_COPY_VOUCHER = "btn_copyvoucher";
    /**
     * Key of the list control; every getControl call in this class fetches the list by it.
     */
    private static final String BILL_LIST = "billlistap";
    private static final String BTN_DELETE = "btn_delete";

    /**
     * Callback id set on the export confirm box and matched in confirmCallBack to start the actual
     * export.
     */
    private static final String EXPORT_CONFIRM_BACK = "exportConfirmBack";

    private static final String BTN_EXPORT = "btn_export";


    private static final String BTN_IMPORT = "btn_import";

    @Override
    public void initialize() {
        super.initialize();
        // Three listeners go on the list: column creation adds the user's preset columns, package
        // data gets a predicate that picks properties whose names start with "count", and before
        // packaging the helper fills account and accounting names into the current page rows
        // before they are sent to the client.
        BillList bill = this.getView().getControl(BILL_LIST);
        bill.addCreateListColumnsListener(columnsArgs ->
                EPMDVoucherServiceHelper.addUserPresetToCol(columnsArgs.getListColumns()));
        bill.addPackageDataListener(e -> ListColumnEditUtil.formatDecimalAndHideZero(e,
                propertyName -> propertyName.startsWith("count")));
        //在将BillList中的collection放置到前台之前触发的Listener
        bill.addBeforePackageDataListener(beforePackageDataEvent -> {
            DynamicObjectCollection pageData = beforePackageDataEvent.getPageData();
            EPMDVoucherServiceHelper.dealAccountNameAndAccountingToDy(pageData, this.getView());
        });
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The provider overrides query setup, counting and paging so that each reads through
        // queryBillListService rather than the default list query.
        args.setListDataProvider(new ListDataProvider() {
            // The service is built with the provider itself as an argument, so it can use the
            // query builder that setQueryBuilder sets on this provider.
            private QueryBillListService queryBillListService = new
                    VoucherQueryBillListService("epdm_voucherdesc", this);

            @Override
            public void setQueryBuilder(QueryBuilder queryBuilder) {
                // Order matters: super stores the builder first, then its select fields and
                // filters are rewritten in place, and only after that is the permission filter
                // attached to the service.
                super.setQueryBuilder(queryBuilder);
                DynamicObjectType dt = queryBuilder.getReturnEntityType();
                String selectFields = queryBuilder.getSelectFields();
                String selectFieldsFinal = EPMDVoucherServiceHelper.registerProperty(dt, selectFields);
                queryBuilder.setSelectFields(selectFieldsFinal);
                EPMDVoucherServiceHelper.dealCommonBaseDataFilter(queryBuilder.getFilters());
                // Clears any sort the list would apply, so the builder carries no order-by clause.
                queryBuilder.setOrderBys(null);
                EPMDVoucherServiceHelper.dealVoucherrowsFilter(queryBuilder.getFilters());
                BillListServicePermHelper.setPermQfilter(queryBillListService, DataModelPresetEnum.T_EPM_VOUCHER);

            }

            @Override
            public int getRealCount() {
                // The count comes from the service rather than super, so the pager total matches
                // the rows getData returns.
                return queryBillListService.getRealCount();
            }

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // super.getData is called with a zero range, and its result is used as the
                // container the service fills for the requested start and limit.
                DynamicObjectCollection data = super.getData(0, 0);
                queryBillListService.getData(data, start, limit);
                // After the page is filled, the view is told about fields the current user has no
                // permission to see.
                BillListServicePermHelper.noPermFieldsTip(EPMDVoucherListPlugin.this.getView(), queryBillListService);
                return data;
            }
        });
    }

    //bill的hyperlink点击会到这个方法，此处如果需要执行自定义逻辑一定要调用 args.setCancel（true）
    //异常则会执行默认跳转
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        args.setCancel(true);
        HyperLinkClickEvent event = args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) event).getCurrentRow();
        //仅1个主键
        Object primaryKeyValue = currentRow.getPrimaryKeyValue();
        // The list primary key is a single string that idToFilterMap splits into the voucher's
        // unique-key fields; these become one filter that re-reads the current row from the
        // database.
        QFilter[] filters = {EPMDVoucherHelper.uniqueFilter(EPMDVoucherHelper.idToFilterMap(primaryKeyValue.toString()))};
        String selectFields = String.join(",", String.join(",", EPMDVoucherHelper.filterUniKeyList),
                "sourcestyperow", "sourcesysrow", "billstatusrow");
        DynamicObjectCollection query = EPDMDBService.getVoucher().query("epdm_voucherdesc", selectFields, filters);
        // An empty result means the row was changed or removed after the list loaded, so a tip is
        // shown and no form opens.
        if(query.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("数据已被修改，请刷新列表重试。", "EPMDVoucherListPlugin_1",
                    "epm-epml-formplugin", new Object[0]));
            return;
        }
        DynamicObject dynamicObject = query.get(0);
        String number = dynamicObject.getString("numberrow");

        String sourcesType = dynamicObject.getString("sourcestyperow");
        String status = dynamicObject.getString("billstatusrow");
        EPMDVoucherDescConstant.BillStatus billStatus = EPMDVoucherDescConstant.BillStatus.getBillStatusByCode(status);
        // Statuses A, C and E count as draft; any other status, or a code getBillStatusByCode does
        // not match, is not draft.
        boolean isDraft = (billStatus == EPMDVoucherDescConstant.BillStatus.A ||
                billStatus == EPMDVoucherDescConstant.BillStatus.C ||
                billStatus == EPMDVoucherDescConstant.BillStatus.E
        );

        // The form opens editable (ADDNEW) only for source type B or C and a draft status; for
        // example source B with status A opens ADDNEW, while source B with status D, or any other
        // source type, opens VIEW.
        OperationStatus value = (EPMDVoucherDescConstant.SourcesType.B.getCode().equals(sourcesType) ||
                EPMDVoucherDescConstant.SourcesType.C.getCode().equals(sourcesType)) && isDraft
                ? OperationStatus.ADDNEW : OperationStatus.VIEW;
        // The consumer runs after showAddNewVoucher's defaults, so openType HYPER_LINK and the
        // chosen status replace the default TEMPLATE and ADDNEW; every unique-key field is passed
        // on so the form can load the same voucher.
        showAddNewVoucher(showParameter -> {
                    showParameter.setCustomParam("openType", EPMDVoucherConstant.OpenType.HYPER_LINK);
                    EPMDVoucherHelper.filterUniKeyList.forEach(i -> showParameter.setCustomParam(i, dynamicObject.getString(i)));
                    showParameter.setStatus(value);
                }
        );
        OperationLogUtil.writeLog(getEntityType(), OperationTypeEnum.LOOKUP, new MultiLangEnumBridge(
                "查看成功，凭证编码：%1$s。", "EPMDVoucherListPlugin_2", "epm-epml-formplugin", new Object[]{number}));

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String itemKey = eventArgs.getOperateKey();
        if (BTN_VOUCHER_COLLECTION.equals(itemKey)) {
            showVoucherCollectionPage();
        } else if (BTN_COPY_VOUCHER.equals(itemKey)) {
            // Copy opens one new form per distinct selected voucher; the log entry is written
            // inside each consumer, so one entry per opened copy, naming the value of the first
            // unique-key field.
            List<Map<String, String>> rowNumbers = selectRowNumbers();
            rowNumbers.forEach(map -> showAddNewVoucher(
                    showParameter -> {
                        showParameter.setCustomParam("openType", EPMDVoucherConstant.OpenType.COPY);
                        for (int i = 0; i < EPMDVoucherHelper.filterUniKeyList.size(); i++) {
                            showParameter.setCustomParam(EPMDVoucherHelper.filterUniKeyList.get(i), map.get(EPMDVoucherHelper.filterUniKeyList.get(i)));
                        }
                        OperationLogUtil.writeLog(getEntityType(), OperationTypeEnum.COPY, new MultiLangEnumBridge(
                                "操作成功，源凭证编码：%1$s。", "EPMDVoucherListPlugin_3",
                                "epm-epml-formplugin", new Object[]{map.get(EPMDVoucherHelper.filterUniKeyList.get(0))}));
                    }
            ));
        } else if (BTN_TEMPLATE_VOUCHER.equals(itemKey)) {
            showTemplateF7();
        } else if (BTN_NEW.equals(itemKey)) {
            showAddNewVoucher(showParameter -> showParameter.setCustomParam("openType", EPMDVoucherConstant.OpenType.NEW));
        } else if (BTN_POSTING.equals(itemKey)) {
            // selectRowNumbers has already shown the "select at least one row" tip when nothing is
            // selected, so an empty list just stops here.
            List<Map<String, String>> rows = selectRowNumbers();
            if (rows.isEmpty()) {
                return;
            }
            // Posting moves vouchers from status B to status D only; changeStatus returns
            // messages, and an empty list means every row was posted.
            EPMDVoucherDescConstant.BillStatus sourceStatus = EPMDVoucherDescConstant.BillStatus.B;
            EPMDVoucherDescConstant.BillStatus targetStatus = EPMDVoucherDescConstant.BillStatus.D;
            List<String> result;
            try {
                result = EPMDVoucherHelper
                        .changeStatus(rows, sourceStatus, targetStatus, true);
            } catch (Exception e) {
                // A thrown exception shows a generic failure and returns before the refresh, so
                // the selection is kept.
                this.getView().showErrorNotification(ResManager.loadKDString("过账失败。", "EPMDVoucherListPlugin_16", "epm-epml-formplugin", new Object[0]));
                return;
            }

            if (result.isEmpty()) {
                writeSuccessLog(rows, EPMDVoucherServiceHelper.ButtonEnum.POSTING);
                this.getView().showSuccessNotification(ResManager.loadKDString("过账成功。", "EPMDVoucherListPlugin_15", "epm-epml-formplugin", new Object[0]));
            } else {
                // result.remove(0) is evaluated before the list is passed on, so the first message
                // becomes the tip's headline and only the remaining messages go in as details.
                ShowConfirmUtil.showTipNotification(this.getView(), result.remove(0), result);
            }
            // Reached on both full and partial success: the selection is cleared and the list
            // reloaded so posted rows show their new status.
            this.refresh();
        } else if (BTN_EXPORT.equals(itemKey)) {
            BillList billList = getControl(BILL_LIST);

            ExportBillListService exportBillListService = new ExportVoucherService();
            // The export service gets the same voucher permission filter as the list, and the same
            // common base-data filter handling as the data provider, so the export covers the rows
            // the user can see.
            BillListServicePermHelper.setPermQfilterExportConfirm(exportBillListService, DataModelPresetEnum.T_EPM_VOUCHER);
            exportBillListService.exportConfirm(billList, new ConfirmCallBackListener(EXPORT_CONFIRM_BACK, this), EPMDVoucherServiceHelper::dealCommonBaseDataFilter);
        } else if (BTN_DELETE.equals(itemKey)) {
            ListSelectedRowCollection selectedRows = selectRows();
            if (selectedRows.isEmpty()) {
                return;
            }
            // Duplicate primary keys collapse in the set, so the limit and the confirm text count
            // distinct vouchers.
            Set<Object> collect = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            int deleteMaxSize = 500;
            // For example 501 distinct rows trigger the tip with 500 and 501 and no confirm box;
            // 500 or fewer go on to confirmation. Deletion itself waits for confirmCallBack.
            if (collect.size() > deleteMaxSize) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("一次性删除凭证不能超过%1$d张，当前已选%2$d张。",
                                "EPMDVoucherListPlugin_14", "epm-epml-formplugin", new Object[0]),
                        deleteMaxSize, collect.size()));
                return;
            }
            String deleteConfirm = ResManager.loadKDString("删除选中的%1$s条记录后将无法恢复，确定要删除该记录吗？",
                    "EPMDVoucherListPlugin_4", "epm-epml-formplugin", new Object[0]);
            this.getView().showConfirm(String.format(deleteConfirm, collect.size()),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_DELETE, this));
        } else if (BTN_IMPORT.equals(itemKey)) {
            EPDMImportSchemeHelper.openImportStartPage(this.getView(),
                    DataModelPresetEnum.T_EPM_VOUCHER.getId(), null);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Both branches act only when the user answers Yes; any other answer leaves the list
        // unchanged.
        if (EXPORT_CONFIRM_BACK.equals(event.getCallBackId()) && MessageBoxResult.Yes == event.getResult()) {
            BillList billList = getControl(BILL_LIST);
            EPMDVoucherServiceHelper.export(billList);
            OperationLogUtil.writeLog(getEntityType(), OperationTypeEnum.EXPORT, OperationMsgUtil.getSucStatus());
        } else if (BTN_DELETE.equals(event.getCallBackId()) && MessageBoxResult.Yes == event.getResult()) {
            BillList billList = getControl(BILL_LIST);
            // The selection is read again when the user confirms, and deleteCheck keeps only the
            // ids that may be removed; an empty result means nothing is deleted and the list is
            // not refreshed.
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Set<Long> pks = deleteCheck(selectedRows);
            if (pks.isEmpty()) {
                return;
            }
            // Deletes by id from "epdm_voucherdesc" in one statement, then reloads the list
            // without the removed rows.
            EPDMDBService.getVoucher().delete("epdm_voucherdesc", new QFilter[]{new QFilter("id", "in", pks)});
            this.refresh();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData;
        // The return data is assigned inside the condition, so it is read only when the action id
        // matches; a page closed without a result returns null and is ignored.
        if (BTN_VOUCHER_COLLECTION.equals(event.getActionId()) && (returnData = event.getReturnData()) != null) {
            voucherCollectionPageBack(returnData);
        } else if (BTN_TEMPLATE_VOUCHER.equals(event.getActionId()) && (returnData = event.getReturnData()) != null) {
            templateF7Back(returnData);
        } else if ("epdm_voucher".equals(event.getActionId())) {
            this.refresh();
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // User-setting filter columns are added first, then the org and period properties are
        // retargeted, and only then are defaults set on the common filter columns.
        DataModelPresetHelper.userSettingToFilterColumn(DataModelPresetEnum.T_EPM_VOUCHER, args::addFilterColumn);
        setFilterColumnEntityType();
        setDefaultFilterValue(args.getCommonFilterColumns());
    }


    public void setFilterColumnEntityType() {
        // Both properties are cast to BasedataProp, so they must exist on "epdm_voucher" and be
        // base-data fields, or a ClassCastException or NullPointerException follows. Each gets its
        // entity type from the voucher data model preset column ("fentity" for org, "fperiod" for
        // period), with "bos_org" or "bd_period" passed as the third argument.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epdm_voucher");
        Map<String, IDataEntityProperty> entityPropertyMap = dataEntityType.getAllFields();
        // 设置公司
        BasedataProp orgBaseData = (BasedataProp) entityPropertyMap.get("orgbasedata");
        String orgEntityType =
                DataModelPresetHelper.getColumnEntityType(DataModelPresetEnum.T_EPM_VOUCHER, "fentity", "bos_org");
        orgBaseData.setBaseEntityId(orgEntityType);
        orgBaseData.setComplexType(MetadataServiceHelper.getDataEntityType(orgEntityType));
        // 设置会计期间
        BasedataProp periodBaseData = (BasedataProp) entityPropertyMap.get("periodbasedata");
        String periodEntityType =
                DataModelPresetHelper.getColumnEntityType(DataModelPresetEnum.T_EPM_VOUCHER, "fperiod", "bd_period");
        periodBaseData.setBaseEntityId(periodEntityType);
        periodBaseData.setComplexType(MetadataServiceHelper.getDataEntityType(periodEntityType));
    }


    private void setDefaultFilterValue(List<FilterColumn> commonFilterColumns) {
        // Only common base-data filter columns whose field name starts with "periodbasedata" get a
        // default; all other columns are left as they are.
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            if (commonFilterColumn instanceof CommonBaseDataFilterColumn) {
                CommonBaseDataFilterColumn comm = ((CommonBaseDataFilterColumn) commonFilterColumn);
                if (comm.getFieldName().startsWith("periodbasedata")) {
                    String refEntityId =
                            DataModelPresetHelper.getColumnEntityType(DataModelPresetEnum.T_EPM_VOUCHER, "fperiod", "bd_period");
                    // 获取当前日期和时间
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMM");
                    // The period's number is matched against the current year and month written as
                    // six digits, a four-digit year followed by a two-digit month; if no period
                    // has that number, the filter gets no default.
                    DynamicObjectCollection currentPeriod = QueryServiceHelper.query(refEntityId, "id",
                            new QFilter[]{new QFilter("number", "=",
                                    simpleDateFormat.format(new Date()))});
                    if (!currentPeriod.isEmpty()) {
                        comm.setDefaultValue(currentPeriod.get(0).getString("id"));
                    }
                }
            }
        }
    }


    /**
     * 凭证采集回调
     *
     * @param returnData
     */
    private void voucherCollectionPageBack(Object returnData) {
        // The returned map holds the task id under "id" plus parameter values keyed by parameter
        // number; "id" is removed so only parameter values remain, and it must be a Long or the
        // cast fails.
        Map<?, ?> map = (Map<?, ?>) returnData;
        RunningConfig conf = new RunningConfig();
        Long id = (Long) map.remove("id");
        conf.setTaskId(id);
        // Each parameter config of the task receives as its "value" the map entry whose key is
        // that config's "number"; parameters the page did not return get null.
        List<Map<String, Object>> list = EPDMETLTaskHelper.getParamConfigById(id, fieldConfig -> {
            Map fieldMap = (Map) fieldConfig;
            fieldMap.put("value", map.get(fieldMap.get("number")));
        });
        conf.setParams(conf.listToParams(list));
        EtlRunningConfigService configService = new EtlRunningConfigService();
        RunningStatus runningStatus = configService.setRunningParams(conf);
        // The task number is used only in messages; a missing task gives an empty number rather
        // than an error.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_etl_task", "number",
                new QFilter[]{new QFilter("id", "=", id)});
        String number = dynamicObject == null ? "" : dynamicObject.getString("number");
        // Code 200 means the collection task started: a success tip, a "vouchercollect" log and a
        // list refresh follow; any other code shows the service's message and logs nothing.
        if (200 == runningStatus.getCode()) {
            MultiLangEnumBridge msg = new MultiLangEnumBridge(
                    "编码%1$s，采集任务启动成功。", "EPMDVoucherListPlugin_5",
                    "epm-epml-formplugin", new Object[]{number});
            getView().showSuccessNotification(msg.loadKDString());
            OperationLogUtil.writeLog(getEntityType(), new OperationTypeInfo("vouchercollect", new MultiLangEnumBridge(
                    "凭证采集", "EPMDVoucherListPlugin_6", "epm-epml-formplugin")), msg);
            refresh();
        } else {
            getView().showErrorNotification(String.format(ResManager.loadKDString(
                    "编码%1$s，采集任务启动失败：%2$s。", "EPMDVoucherListPlugin_7",
                    "epm-epml-formplugin", new Object[0]), number, runningStatus.getMessage()));
        }
    }

    /**
     * 模板二级跳转回调方法
     *
     * @param returnData
     */
    private void templateF7Back(Object returnData) {

        // singleF7Back gives the first selected template's primary key, or 0L when nothing was
        // chosen; the cast requires that key to be a Long.
        Long id = (Long) singleF7Back(returnData);

        OperationLogUtil.writeLog(getEntityType(), new OperationTypeInfo("addbytemplate", new MultiLangEnumBridge(
                        "按模板新增", "EPMDVoucherListPlugin_8", "epm-epml-formplugin")),
                OperationMsgUtil.getSucStatus());
        // Only tempId is set, so the form keeps the default openType TEMPLATE and status ADDNEW
        // from showAddNewVoucher.
        showAddNewVoucher(showParameter -> showParameter.setCustomParam("tempId", id));

    }

    private void showVoucherCollectionPage() {
        // The collection page is opened with BTN_VOUCHER_COLLECTION as its action id, which
        // closedCallBack uses to route the result to voucherCollectionPageBack.
        EPDMETLTaskHelper.openEtlCollectionPage(this, DataModelPresetEnum.T_EPM_VOUCHER.getId(), null, BTN_VOUCHER_COLLECTION);
    }


    /**
     * 打开 凭证信息 新页面
     *
     * @param consumer
     */
    private void showAddNewVoucher(Consumer<BillShowParameter> consumer) {
        // Defaults are applied before the consumer so it can override openType, status or other
        // params; the close callback and right are set after it, so every voucher form reports
        // back as "epdm_voucher" and triggers a list refresh.
        BillShowParameter showParameter = new BillShowParameter();
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(showParameter, getView(), getBizAppId());
        showParameter.setFormId("epdm_voucher");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("openType", EPMDVoucherConstant.OpenType.TEMPLATE);
        consumer.accept(showParameter);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epdm_voucher"));
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }


    /**
     * 打开 模板凭证列表 页面
     */
    private void showTemplateF7() {
        ListShowParameter para = CoreShowFormHelper.createShowListForm("epdm_vouchertemplatebase", false);
        para.setShowApproved(true);//是否只显示审核通过的记录
        para.setShowUsed(true);//是否只显示启用状态的记录
        para.setUseOrgId(0L);
        para.setShowFrequent(false);// 只显示常用记录
        para.setHasRight(true);

        // originFormId is the entity type id of this list's own form, looked up through the form
        // metadata cache, and originUseOrg repeats the org id 0 set above.
        String parentFormId = this.getView().getFormShowParameter().getFormId();
        parentFormId = FormMetadataCache.getFormConfig(parentFormId).getEntityTypeId();
        para.setCustomParam("originFormId", parentFormId);
        para.setCustomParam("originFieldKey", "");
        para.setCustomParam("originUseOrg", para.getUseOrgId());

        // BTN_TEMPLATE_VOUCHER is the close-callback id, so the chosen template is handled in
        // templateF7Back.
        para.setCloseCallBack(new CloseCallBack(this, BTN_TEMPLATE_VOUCHER));
        this.getView().showForm(para);
    }

    private ListSelectedRowCollection selectRows() {
        BillList billList = getControl(BILL_LIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The tip is shown but the empty collection is still returned; each caller checks for
        // empty itself.
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请至少选择一行数据。", "EPMDVoucherListPlugin_9", "epm-epml-formplugin", new Object[0]));
        }
        return selectedRows;
    }

    /**
     * 取F7返回结果首行的主键，无结果时为0
     *
     * @param returnData
     * @return
     */
    private Object singleF7Back(Object returnData) {
        // Any return value that is null, not a ListSelectedRowCollection, or an empty collection
        // yields 0L; otherwise the first row's primary key.
        return Optional
                .ofNullable(returnData)
                .filter(ListSelectedRowCollection.class::isInstance)
                .map(ListSelectedRowCollection.class::cast)
                .filter(rows -> !rows.isEmpty())
                .map(rows -> rows.get(0))
                .map(ListSelectedRow::getPrimaryKeyValue)
                .orElseGet(() -> 0L);
    }

    private void refresh() {
        BillList billList = getControl(BILL_LIST);
        // The selection is cleared before reloading so that rows removed or changed by the last
        // action are not kept as selected.
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 选中行的编码字符串列表
     *
     * @return
     */
    private List<Map<String, String>> selectRowNumbers() {
        List<Map<String, String>> pkList = new ArrayList<>(10);
        ListSelectedRowCollection selectedRows = selectRows();
        // Keys are deduplicated as strings, and the output follows HashSet iteration order, not
        // selection order; each key becomes a unique-key map through idToFilterMap.
        Set<String> pkValueSet = new HashSet<>(8);
        for (ListSelectedRow selectedRow : selectedRows) {
            pkValueSet.add(selectedRow.getPrimaryKeyValue().toString());
        }
        for (String pk : pkValueSet) {
            Map<String, String> pkMap = EPMDVoucherHelper.idToFilterMap(pk);
            pkList.add(pkMap);
        }
        return pkList;
    }

    private void writeSuccessLog(List<Map<String, String>> dataUniqueKey, EPMDVoucherServiceHelper.ButtonEnum buttonEnum) {
        StringJoiner stringJoiner = new StringJoiner(";");
        // For example two posted vouchers whose first unique-key values are V1 and V2 produce the
        // log argument "V1;V2".
        dataUniqueKey.forEach(map -> stringJoiner.add(map.get(EPMDVoucherHelper.filterUniKeyList.get(0))));
        MultiLangEnumBridge successTipLocale = buttonEnum.getSuccessTipLocale();
        MultiLangEnumBridge tip = new MultiLangEnumBridge(
                successTipLocale.getDescription(),
                successTipLocale.getResourceID(),
                successTipLocale.getSystemType(),
                new Object[]{stringJoiner.toString()});
        // The operation type key is the enum name in lower case, for example POSTING becomes
        // "posting".
        writeLog(new OperationTypeInfo(buttonEnum.name().toLowerCase(Locale.ENGLISH), buttonEnum.getButtonNameLocale()), tip);
    }

    private Set<Long> deleteCheck(ListSelectedRowCollection selectedRows) {
        Set<Object> collect = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        Set<String> failMsg = new HashSet<>(16);
        Set<String> removeNumbers = new HashSet<>(16);
        // getDeleteAbleIds asks the predicate about each voucher row: source types other than B
        // and C are refused, status D is refused, and every accepted voucher number is recorded
        // for the log and the success count.
        Set<Long> rmIds = EPMDVoucherHelper.getDeleteAbleIds(collect, dynamicObject -> {
            String sourceType = dynamicObject.getString("sourcestyperow");
            String number = dynamicObject.getString("numberrow");
            if (!EPMDVoucherDescConstant.SourcesType.B.getCode().equals(sourceType) &&
                    !EPMDVoucherDescConstant.SourcesType.C.getCode().equals(sourceType)) {
                failMsg.add(String.format(ResManager.loadKDString(
                        "凭证：%1$s来源类型为凭证采集，不能删除。", "EPMDVoucherListPlugin_10",
                        "epm-epml-formplugin", new Object[0]), number));
                return false;
            }
            if (EPMDVoucherDescConstant.BillStatus.D.getCode().equals(dynamicObject.getString("billstatusrow"))) {
                failMsg.add(String.format(ResManager.loadKDString(
                        "凭证：%1$s状态为已过账，不能删除。", "EPMDVoucherListPlugin_11",
                        "epm-epml-formplugin", new Object[0]), number));
                return false;
            }
            removeNumbers.add(number);
            return true;
        });
        // The delete log is written even when no voucher passes the checks, in which case its
        // number list is empty.
        OperationLogUtil.writeLog(getEntityType(), OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(String.join(";", removeNumbers)));
        if (failMsg.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                    "EPMDVoucherListPlugin_12",
                    "epm-epml-formplugin", new Object[0]));
        } else {
            // Both counts come from sets, so identical failure messages count once; for example
            // three selected vouchers with one posted give success 2, fail 1.
            int fail = failMsg.size();
            ShowConfirmUtil.showTipNotification(this.getView(),
                    String.format(ResManager.loadKDString(
                            "删除结果：成功%1$s条，失败%2$s条。",
                            "EPMDVoucherListPlugin_13", "epm-epml-formplugin", new Object[0]),
                    removeNumbers.size(), fail), new ArrayList<>(failMsg));
        }
        return rmIds;
    }

    private String getEntityType() {
        // The view's show parameter is cast to ListShowParameter, and its bill form id is the
        // entity that every operation log in this class is written against.
        return ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
    }
}
