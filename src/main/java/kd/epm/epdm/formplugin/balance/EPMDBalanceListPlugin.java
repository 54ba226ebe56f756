/*
 * Balance list form plugin. In initialize it replaces the list data provider, so every page load
 * goes through a QueryBillListService with base-data and permission filters. It also registers and
 * fills an accountname column before rows are packaged. Page loads write shared page-cache state:
 * getRealCount stores whether the query was grouped, and getData stores the group row map and
 * group columns. The export and voucher-trace operations read that state, so they rely on the list
 * having been loaded first. Toolbar operations are checked in beforeDoOperation and dispatched in
 * afterDoOperation, and the opened pages report back through confirmCallBack or closedCallBack.
 */
package kd.epm.epdm.formplugin.balance;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.balance.BalanceInitPeriodHelper;
import kd.epm.epdm.business.balance.EPMDBalanceServiceHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.business.importscheme.EPDMImportInfo;
import kd.epm.epdm.business.importscheme.EPDMImportSchemeHelper;
import kd.epm.epdm.business.trace.TraceDataHelper;
import kd.epm.epdm.common.enums.OperationTypeEnum;
import kd.epm.epdm.common.service.ExportBillListService;
import kd.epm.epdm.common.service.QueryBillListService;
import kd.epm.epdm.common.util.ListColumnEditUtil;

/**
 * List plugin whose per-instance state is the listRowClick flag plus the page cache entries keyed
 * by KEY_ISGROUPBY, KEY_GROUPIDMAP and KEY_GROUPCOLUMNS.
 */
public class EPMDBalanceListPlugin extends AbstractBaseListPlugin {

    /**
     * Control key of the bill list; every getControl call in this class uses it.
     */
    private final static String BILL_LIST = "billlistap";
    //余额采集
    private final static String BTN_COLLECTION = "btn_collection";
    //确认导出
    private static final String EXPORT_CONFIRM_BACK = "exportConfirmBack";
    /**
     * Export runs in two steps: afterDoOperation shows a confirmation tagged EXPORT_CONFIRM_BACK,
     * and confirmCallBack performs the export.
     */
    private static final String BTN_EXPORT = "btn_export";
    //凭证追踪
    private static final String BTN_SEARCH = "btn_search";
    //导入
    private final static String BTN_IMPORT = "btn_import";
    /**
     * Shares the import start page with BTN_IMPORT, but only this key registers a close callback,
     * so only this import saves the initial period afterwards.
     */
    private final static String BTN_IMPORT_INITPERIOD = "btn_import_initperiod";
    //余额计算
    private final static String BTN_COMPUTE = "btn_compute";
    //计算日志
    private final static String BTN_COMPUTELOG = "btn_computelog";


    // 是否分组
    private final static String KEY_ISGROUPBY = "isGroupBy";

    //行id：（分组字段值，分组字段值，...）
    private final static String KEY_GROUPIDMAP = "groupidmap";
    //分组标识字段
    private final static String KEY_GROUPCOLUMNS = "groupcolumns";

    //是否触发行点击事件
    private boolean listRowClick = false;

    @Override
    public void initialize() {
        super.initialize();
        // The view is passed to the query service only outside trace mode and when balance list
        // grouping is enabled; otherwise null is passed.
        IFormView groupFormView = TraceDataHelper.isTrace(this.getView()) || !EPMDBalanceServiceHelper.isEpmlBalanceListGroup() ? null : getView();
        BillList bill = this.getControl(BILL_LIST);
        bill.addListRowSelectAllListeners(e -> {
            // Records the select-all state of the list in the thread cache under "selectall", for
            // code that runs later on the same thread.
            ThreadCache.put("selectall", ((BillList) e.getSource()).isSelectedAll());
        });
        //添加用户预置字段列
        bill.addCreateListColumnsListener(columnsArgs -> EPMDBalanceServiceHelper.addUserPresetToCol(columnsArgs.getListColumns()));
        // Applies decimal formatting and zero hiding only to properties whose names start with
        // "count".
        bill.addPackageDataListener(e -> ListColumnEditUtil.formatDecimalAndHideZero(e, propertyName -> propertyName.startsWith("count")));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // List filters from the opening parameter are kept only when this is a trace view opened
        // as a list; otherwise the query service gets null.
        List<QFilter> openListQFilters = formShowParameter instanceof ListShowParameter && TraceDataHelper.isTrace(this.getView()) ? ((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters() : null;
        bill.addCreateListDataProviderListener(e -> {
            // Each list creates its own provider and its own QueryBillListService, which is what
            // the counting and paging methods below delegate to.
            e.setListDataProvider(new ListDataProvider() {


                // 使用扩展后的查询服务
                private QueryBillListService queryBillListService = new QueryBillListService("epdm_balance", this, openListQFilters, groupFormView);

                @Override
                public void setQueryBuilder(QueryBuilder queryBuilder) {
                    // The base query builder must be set first, because the return entity type
                    // read next comes from it.
                    super.setQueryBuilder(queryBuilder);
                    // 根据实体类型增加账户名称属性
                    DynamicObjectType dt = queryBuilder.getReturnEntityType();
                    // Registers accountname on the returned entity type so the before-package
                    // listener can write an account name into each row.
                    dt.registerSimpleProperty(new DynamicSimpleProperty("accountname", String.class, ""));
                    // 基础资料权限过滤
                    dealCommonBaseDataFilter(queryBuilder.getFilters());
                    // 权限过滤数据列表
                    BillListServicePermHelper.setPermQfilter(queryBillListService, DataModelPresetEnum.T_EPM_BALANCE);
                }


                @Override
                public int getRealCount() {

                    // The count comes from the query service, which also decides whether the query
                    // is grouped.
                    int count = queryBillListService.getRealCount();

                    // 缓存是否分组查询标识
                    EPMDBalanceListPlugin.this.getPageCache().put(KEY_ISGROUPBY, String.valueOf(queryBillListService.isGroupBy()));

                    return count;
                }

                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    // Calls the base provider with start and limit of zero and keeps the returned
                    // collection. The query service then fills that same collection using the real
                    // start and limit, and it is returned as is.
                    DynamicObjectCollection data = super.getData(0, 0);
                    queryBillListService.getData(data, start, limit);
                    // 没有查询权限字段记录空白提示
                    BillListServicePermHelper.noPermFieldsTip(EPMDBalanceListPlugin.this.getView(), queryBillListService);

                    // 设置分组数据，分组字段组和分组行映射，选择行触发分组追踪使用
                    setGroupInfo(queryBillListService);
                    return data;
                }
            });
        });
        // Runs before each page is packaged, so account names and converted reference fields
        // appear in the displayed rows.
        bill.addBeforePackageDataListener(e -> {
            DynamicObjectCollection pageData = e.getPageData();
            // 增加账户名称
            EPMDBalanceServiceHelper.addAccountNameToDy(pageData, "accountname");

            //转换基础资料引用字段
            EPMDBalanceServiceHelper.convertRefField(pageData);

        });
        /* 功能权限加载 */
        boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), AppUtils.getAppPkId(this.getView()), "epdm_balance", "4LGM=8POVNXS");
        // The single permission check sets the visibility of the compute, initial-period import
        // and compute-log buttons together.
        this.getView().setVisible(permission, BTN_COMPUTE, BTN_IMPORT_INITPERIOD, BTN_COMPUTELOG);

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The order matters: user preset filter columns are added first, then entity types are
        // set, then defaults are loaded outside trace mode, and trace handling runs last.
        super.filterContainerInit(args);
        //添加预置用户维度
        DataModelPresetHelper.userSettingToFilterColumn(DataModelPresetEnum.T_EPM_BALANCE, args::addFilterColumn);
        //设置基础资料类型到过滤器，（存入）
        EPMDBalanceServiceHelper.setFilterColumnEntityType();
        //获取常用过滤设置,非计算追踪时，（取出）
        if (!TraceDataHelper.isTrace(this.getView()))
            EPMDBalanceServiceHelper.initCommonFilterColumnsDefaultValue(args.getCommonFilterColumns());
        // Runs last so that in trace mode it clears any default values set above.
        this.datamodelTraceCommonFilter(args);
    }


    /**
     * 按钮逻辑预处理
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String itemKey = ((FormOperate) args.getSource()).getOperateKey();
        if (BTN_SEARCH.equals(itemKey)) {
            String msg = ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u8bb0\u5f55\u8fdb\u884c\u64cd\u4f5c\u3002", "EPMDBalanceListPlugin_6", "epm-epml-formplugin", new Object[0]);
            // Both checks use the same message, and either failing cancels the operation. Because
            // of short-circuit evaluation, the one-row check runs only when some rows are
            // selected.
            if (!isSelectedRows(msg) || !isSelectedOneRow(msg)) {
                args.setCancel(true);
            }
        } else if (BTN_EXPORT.equals(itemKey)) {
            //分组查询时不支持选择部分记录导出
            if (CollectionUtils.isNotEmpty(getSelectedRows()) && Boolean.TRUE.toString().equals(this.getPageCache().get(KEY_ISGROUPBY))) {
                // Cancels when rows are selected and the cached flag is "true". If no page has
                // been counted yet, the flag is absent and the export proceeds.
                this.getView().showTipNotification(ResManager.loadKDString("\u5206\u7ec4\u67e5\u8be2\u65f6\uff0c\u6682\u4e0d\u652f\u6301\u9009\u62e9\u90e8\u5206\u8bb0\u5f55\u8fdb\u884c\u5bfc\u51fa\uff0c\u53ea\u652f\u6301\u5168\u91cf\u5bfc\u51fa\u3002", "EPMDBalanceListPlugin_10", "epm-epml-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String itemKey = eventArgs.getOperateKey();
        if (BTN_COLLECTION.equals(itemKey)) {
            // Opens the collection page; its result comes back through closedCallBack under
            // BTN_COLLECTION.
            this.showVoucherCollectionPage();
        } else if (BTN_EXPORT.equals(itemKey)) {
            BillList billList = (BillList) this.getControl(BILL_LIST);
            //调用公共业务导出核心方法
            ExportBillListService exportBillListService = new ExportBillListService();
            // Permission filters are applied to the export service before the confirmation is
            // shown.
            BillListServicePermHelper.setPermQfilterExportConfirm(exportBillListService, DataModelPresetEnum.T_EPM_BALANCE);

            // Only shows the confirmation; the export itself runs in confirmCallBack when the user
            // answers Yes.
            exportBillListService.exportConfirm(billList, new ConfirmCallBackListener(EXPORT_CONFIRM_BACK, this), this::dealCommonBaseDataFilter);
        } else if (BTN_SEARCH.equals(itemKey)) {
            BillList billList = (BillList) this.getControl(BILL_LIST);
            //当前焦点行
            Object focusRowPkId = billList.getFocusRowPkId();

            // 计算来源的余额打开计算追踪
            if (EPMDBalanceConstant.SourceType.D == EPMDBalanceServiceHelper.getBalaceSourceType(focusRowPkId)) {
                // Rows of computed source type open the compute trace and return, skipping the
                // voucher trace below.
                this.openComputeTrace(focusRowPkId);
                return;
            }

            // A missing cache entry counts as not grouped.
            boolean isGroupBy = Boolean.TRUE.toString().equals(this.getPageCache().get(KEY_ISGROUPBY));
            //凭证追踪
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("filter", focusRowPkId);
            showParameter.setCustomParam("epdm_datamodel_fieldvalue", this.getFormCustomParam("epdm_datamodel_fieldvalue"));
            showParameter.setCustomParam("isGroupBy", isGroupBy);
            // For a grouped list, the focused id is a group row. One representative balance record
            // is looked up for it and byte-serialized; for an ungrouped list, null is passed.
            showParameter.setCustomParam("balanceData_group", isGroupBy ? ObjectSerialUtil.toByteSerialized(getBalanceDataByGroup(focusRowPkId)) : null);
            showParameter.setFormId("epdm_vouchertrace");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            FormOpener.buildInlineStyleCss(showParameter, FormOpener.DefWidth, FormOpener.DefHeight);
            this.getView().showForm(showParameter);
        } else if (BTN_IMPORT.equals(itemKey) || BTN_IMPORT_INITPERIOD.equals(itemKey)) {
            // Only the initial-period import passes a CloseCallBack, with its own key as the
            // action id, which closedCallBack then matches.
            EPDMImportSchemeHelper.openImportStartPage(this.getView(), DataModelPresetEnum.T_EPM_BALANCE.getId(),
                    BTN_IMPORT_INITPERIOD.equals(itemKey) ? new CloseCallBack(this, itemKey) : null);
        } else if (BTN_COMPUTE.equals(itemKey)) {
            // Opens the balance plan list at a fixed 1140 by 650 pixel size.
            FormOpener.openBaseList(this, "epml_balance_plan", null, "1140px", "650px", null, null);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Any other callback id, or any answer other than Yes, leaves the export undone.
        if (EXPORT_CONFIRM_BACK.equals(event.getCallBackId()) && MessageBoxResult.Yes == event.getResult()) {
            BillList billList = (BillList) this.getControl(BILL_LIST);
            EPMDBalanceServiceHelper.export(billList, this::dealCommonBaseDataFilter);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData;
        // The return data is assigned inside the condition, so the collection result is processed
        // only when the page returned something.
        if (BTN_COLLECTION.equals(event.getActionId()) && (returnData = event.getReturnData()) != null) {
            this.voucherCollectionPageBack(returnData);
        }
        // Called even when the return data is null; saveBalanceInitPeriod ignores null and any
        // other type.
        if (BTN_IMPORT_INITPERIOD.equals(event.getActionId())) {
            saveBalanceInitPeriod(event.getReturnData());
        }
    }


    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        // Set on the first row click and never reset here. After that, setGroupIdMap stops
        // overwriting the cached group map on later page loads.
        this.listRowClick = true;
    }

    /**
     * 跳转余额采集页面
     */
    private void showVoucherCollectionPage() {
        // Passes BTN_COLLECTION as the action id so that closedCallBack can route the page's
        // return value back to voucherCollectionPageBack.
        EPDMETLTaskHelper.openEtlCollectionPage(this, DataModelPresetEnum.T_EPM_BALANCE.getId(), ResManager.loadKDString("\u4f59\u989d\u91c7\u96c6", "EPMDBalanceListPlugin_1", "epm-epml-formplugin", new Object[0]), BTN_COLLECTION);
    }

    /**
     * 值返回
     *
     * @param returnData
     */
    private void voucherCollectionPageBack(Object returnData) {
        //获取页面返回参数
        Map<?, ?> map = (Map) returnData;
        //获取启动服务入参
        RunningConfig conf = new RunningConfig();
        // Removing "id" leaves only parameter values in the map, keyed by parameter number. The id
        // must be a Long, otherwise the cast fails.
        Long id = (Long) map.remove("id");
        conf.setTaskId(id);
        // For each parameter config of the task, the value is set from the returned map entry
        // whose key equals the config's "number".
        List<Map<String, Object>> list = EPDMETLTaskHelper.getParamConfigById(id,
                fieldObj -> {
                    Map fieldMap = (Map) fieldObj;
                    fieldMap.put("value", map.get(fieldMap.get("number")));
                });
        conf.setParams(conf.listToParams(list));
        //启动任务
        EtlRunningConfigService configService = new EtlRunningConfigService();
        RunningStatus runningStatus = configService.setRunningParams(conf);
        String msg;
        // A status code of 200 counts as started; any other code shows the returned message in an
        // error.
        if (200 == runningStatus.getCode()) {
            msg = ResManager.loadKDString("\u91c7\u96c6\u4efb\u52a1\u542f\u52a8\u6210\u529f\u3002", "EPMDBalanceListPlugin_2", "epm-epml-formplugin", new Object[0]);
            this.getView().showSuccessNotification(msg);
        } else {
            msg = String.format(ResManager.loadKDString("\u91c7\u96c6\u4efb\u52a1\u542f\u52a8\u5931\u8d25\uff1a%1$s\u3002", "EPMDBalanceListPlugin_3", "epm-epml-formplugin", new Object[0]), runningStatus.getMessage());
            this.getView().showErrorNotification(msg);
        }
        // The task number is read only for the log message; it falls back to an empty string when
        // no task with this id exists.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_etl_task", "number", new QFilter[]{new QFilter("id", "=", id)});
        String number = dynamicObject != null ? dynamicObject.getString("number") : "";
        // The log is written whether the start succeeded or failed, and records the shown message
        // together with the task number.
        OperationLogUtil.writeLog(getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName(), new OperationTypeInfo("balancecollect", new MultiLangEnumBridge("\u4f59\u989d\u91c7\u96c6", "EPMDBalanceListPlugin_1", "epm-epml-formplugin")), new MultiLangEnumBridge("%1$s \u7f16\u7801\uff1a%2$s\u3002", "EPMDBalanceListPlugin_4", "epm-epml-formplugin", new Object[]{msg, number}));
    }


    /**
     * 计算追踪转到通用追踪常用过滤
     */
    private void datamodelTraceCommonFilter(FilterContainerInitArgs args) {
        // Does nothing outside trace mode.
        if (!TraceDataHelper.isTrace(this.getView())) return;
        String[] noTraceVisible = {BTN_COLLECTION, BTN_EXPORT, BTN_IMPORT_INITPERIOD, BTN_COMPUTE, BTN_COMPUTELOG,
                "fastsearchgridview", "schemefilterview", "filtergridview", "filtercontainerap"};
        // In trace mode, the data-changing buttons and the filter and search controls are hidden
        // together.
        this.getView().setVisible(false, noTraceVisible);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Clears each common filter default so the trace view starts without preset filter values.
        commonFilterColumns.forEach(e -> e.setDefaultValue(null));
    }

    /**
     * 处理基础资料权限过滤
     *
     * @param filters
     */
    private void dealCommonBaseDataFilter(QFilter[] filters) {
        // Used as the base-data filter hook in the data provider, in the export confirmation and
        // in the export itself.
        EPMDBalanceServiceHelper.dealCommonBaseDataFilter(filters);
    }

    /**
     * 保存余额初始期间
     *
     * @param returnData
     */
    protected void saveBalanceInitPeriod(Object returnData) {
        // Only an EPDMImportInfo result is handled; null or any other return value leaves no log.
        if (null == returnData || !(returnData instanceof EPDMImportInfo)) {
            return;
        }
        EPDMImportInfo importInfo = (EPDMImportInfo) returnData;
        // Success means at least one row did not fail. For example, total 10 with 3 failures gives
        // 7, which counts as success; total 10 with 10 failures gives 0, which does not.
        boolean isSuccess = importInfo.getTotal() - importInfo.getFail() > 0;
        if (isSuccess) {
            // The import log id is passed as a string to save the initial period.
            BalanceInitPeriodHelper.saveBalanceInitPeriod(String.valueOf(importInfo.getLogId()));
            getView().showSuccessNotification(ResManager.loadKDString("\u4f59\u989d\u521d\u59cb\u5316\u6210\u529f\u3002", "EPMDBalanceListPlugin_5", "epm-epml-formplugin", new Object[0]));
        }

        MultiLangEnumBridge opdesc = isSuccess ?
                new MultiLangEnumBridge("\u64cd\u4f5c\u6210\u529f\u3002", "EPMDBalanceListPlugin_8", "epm-epml-formplugin")
                : new MultiLangEnumBridge("\u64cd\u4f5c\u5931\u8d25\u3002", "EPMDBalanceListPlugin_9", "epm-epml-formplugin");
        // An operation log is written for both outcomes, with a success or failure description.
        OperationLogUtil.writeLog(getView().getFormShowParameter().getAppId(), getBillList().getEntityId(),
                OperationTypeEnum.BALANCE_IMPORT_INITPERIOD, opdesc);
    }

    private void openComputeTrace(Object id) {
        // Opens the compute trace modally with the balance id as its only parameter.
        Map<String, Object> params = new HashMap<>(4);
        params.put("id", id);
        FormShowParameter p = FormOpener.buildShowForm(this,
                "epml_balance_computetrace", null, params, null, true, ShowType.Modal, null);
        FormOpener.buildInlineStyleCss(p, FormOpener.DefWidth, FormOpener.DefHeight);
        this.getView().showForm(p);
    }

    /**
     * 设置分组id和行编码映射
     *
     * @param groupIdMap 分组行id和分组字段值映射
     */
    protected void setGroupIdMap(Map<Long, String[]> groupIdMap) {
        // Skips null maps, and skips any update once a row has been clicked.
        if (!this.listRowClick && null != groupIdMap) {
            // Group row ids map to their group field values, stored as JSON in the page cache.
            this.getPageCache().put(KEY_GROUPIDMAP, JSONUtils.toJson(groupIdMap));
        }
    }

    /**
     * 获取分组编码和行映射
     *
     * @return
     */
    protected Map<Long, String[]> getGroupIdMap() {
        // Parses the cached JSON back with Long keys; if nothing is cached, an empty map is
        // returned.
        String seria = this.getPageCache().get(KEY_GROUPIDMAP);
        if (StringUtils.isNotEmpty(seria)) {
            return JSONUtils.parse(seria, new TypeReference<Map<Long, String[]>>() {
            });
        }
        return Collections.emptyMap();
    }

    /**
     * 设置分组标识字段代码
     *
     * @param groupColumns
     */
    protected void setGroupColumns(List<String> groupColumns) {
        // A null list leaves the previously cached columns in place.
        if (null != groupColumns) {
            this.getPageCache().put(KEY_GROUPCOLUMNS, JSONUtils.toJson(groupColumns));
        }
    }

    /**
     * 获取分组标识字段代码
     *
     * @return
     */
    protected List<String> getGroupColumns() {
        String seria = this.getPageCache().get(KEY_GROUPCOLUMNS);
        if (StringUtils.isNotEmpty(seria)) {
            return JSONUtils.parse(seria, new TypeReference<List<String>>() {
            });
        }
        return Collections.emptyList();
    }

    /**
     * 保存分组信息，分组维度
     *
     * @param queryBillListService
     */
    protected void setGroupInfo(QueryBillListService queryBillListService) {
        // Called after every data page load so that the cached group map and columns follow the
        // latest query.
        setGroupIdMap(queryBillListService.getGroupIdMap());
        setGroupColumns(queryBillListService.getGroupColumns());
    }

    protected Object getBalanceDataByGroup(Object focusRowPkId) {
        // Because the map keys are Long, a value is found only when focusRowPkId is a Long equal
        // to a cached group row id.
        QFilter filter = getQfilterByGroup(getGroupColumns(), getGroupIdMap().get(focusRowPkId));

        // A fresh query service limited to the group's filter, with the current view passed as the
        // grouping view.
        QueryBillListService queryBillListService = new QueryBillListService("epdm_balance", null, Lists.newArrayList(filter), this.getView());

        // An empty collection typed after a new epdm_balance object, for the query service to
        // fill.
        DynamicObjectCollection dynType = new DynamicObjectCollection(BusinessDataServiceHelper.newDynamicObject("epdm_balance").getDynamicObjectType(), null);

        // Fetches only the first matching record (start 0, limit 1) to represent the group.
        DynamicObjectCollection data = queryBillListService.getData(dynType, 0, 1);
        if (CollectionUtils.isEmpty(data)) {
            // Thrown when the group no longer matches any record, for example after the data
            // changed since the list was loaded.
            throw new KDBizException(ResManager.loadKDString("\u5206\u7ec4\u8bb0\u5f55\u4e0d\u5b58\u5728\uff0c\u8bf7\u5237\u65b0\u5217\u8868\u3002", "EPMDBalanceListPlugin_11", "epm-epml-formplugin", new Object[0]));
        }
        return data.get(0);
    }

    /**
     * 根据分组获取过滤器
     *
     * @param groupColumns
     * @param values
     * @return
     */
    protected QFilter getQfilterByGroup(List<String> groupColumns, String[] values) {
        // Starts from an always-true 1 = 1 filter so that each group column can be chained with
        // and.
        QFilter filter = new QFilter("1", "=", 1);

        if (CollectionUtils.isNotEmpty(groupColumns)) {
            for (int i = 0; i < groupColumns.size(); i++) {
                // Pairs columns and values by position. For example, columns [org, period] with
                // values ["A", "B"] give 1 = 1 and org = "A" and period = "B". Values must have at
                // least as many entries as there are columns.
                filter.and(groupColumns.get(i), "=", values[i]);
            }
        } else {
            filter = new QFilter("1", "=", 1);
        }

        // With no group columns, the result is the bare 1 = 1 filter.
        return filter;
    }
}
