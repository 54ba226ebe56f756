/*
 * Backs the data model list page: it filters and decorates list rows, opens the editors and tools
 * for the selected models, and handles deletes behind a confirmation. The custom list data
 * provider adds an exclusion filter to each query. For each page it loads, it builds the
 * id-to-main-model mapping, stores that mapping as JSON in the page cache, and fills the
 * table-exists and name maps. packageData reads those maps while formatting cells, so a page must
 * be fetched before its cells are formatted. Most toolbar operations in afterDoOperation open a
 * form with a callback id that closedCallBack later handles. Deleting passes through
 * beforeDoOperation (which blocks preset models), then a confirm box, then confirmCallBack, which
 * performs the actual delete.
 */
package kd.epm.epdm.formplugin.datamodel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataimport.FileResourceImportHelper;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.elasticsearch.ESUtils;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.datamodel.helper.ImportMetaToIscxResourceHelper;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.epm.epdm.common.enums.ResourceTypeGroupEnum;
import kd.epm.epdm.common.enums.form.EpdmDatamodelTableEnum;
import kd.epm.epdm.common.util.CatalogUtil;

public class DataModelListPlugin extends AbstractBaseListPlugin implements IOperationResult  {

    private static final Log log = LogFactory.getLog(DataModelListPlugin.class);

    /**
     * Page cache key for the JSON map from data model id to main model id. getData writes it for
     * each loaded page, and openResourceEditor reads it to decide which editor to open.
     */
    private static final String MODEL_MAPPING_CACHE = "dataModelToMain";


    /**
     * Table-exists flags keyed by data model id, refilled by every non-null getData call. It is
     * null until the first page loads, and packageData then reports false.
     */
    private Map<Long, Boolean> dataModelTableExist;

    /**
     * Display names keyed by data model id, derived from the main model mapping. packageData uses
     * an entry only when it is non-empty.
     */
    private Map<Long, String> dataModelNames;

    //排除的主模型
   private Long[] filterEntity=DataModelServiceHelper.CkFilterEntity;


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);

        // The row's entity data and the column being formatted; each branch below matches one
        // column key.
        DynamicObject dyObject = (DynamicObject) e.getRowData();
        AbstractColumnDesc column = (AbstractColumnDesc) e.getSource();

        // A row shows as preset only when its catalog is the EPM business catalog and its id
        // matches a DataModelPresetEnum entry. In any other catalog the flag is false, even for a
        // matching id.
        if (EpdmDatamodelEnum.ispreset.s().equals(column.getFieldKey())) {

            String catalogNumber = dyObject.getDynamicObject("catalog").getString("number");

            if (CataLogPresetEnum.EPM_BUSINESS.getNumber().equals(catalogNumber)) {
                DataModelPresetEnum dataModelPresetEnum = DataModelPresetEnum.getDataModelPreset((Long) dyObject.getPkValue());
                e.setFormatValue(dataModelPresetEnum != null);
            } else {
                e.setFormatValue(false);
            }

        } else if (EpdmDatamodelEnum.tableexists.s().equals(column.getFieldKey())) {

            // Reads the flag that getData stored for this row's id.
            e.setFormatValue(null != dataModelTableExist && dataModelTableExist.get((Long) dyObject.getPkValue()));

        } else if (EpdmDatamodelEnum.name.s().equals(column.getFieldKey())) {

            // Only a non-empty cached name replaces the cell; otherwise the stored name stays
            // visible.
            String name = MapUtils.isNotEmpty(dataModelNames) ? dataModelNames.get((Long) dyObject.getPkValue()) : null;
            if (StringUtils.isNotEmpty(name)) {
                e.setFormatValue(name);
            }
        }else if( e.getColKey().equals("type.name")){
            ResourceTypeEnum typeEnum = ResourceTypeEnum.get( dyObject.getString("type.number"));
            e.setFormatValue(typeEnum.getName());
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        super.beforeCreateListDataProvider(args);

        // Replaces the default provider so that every list query, paging included, passes through
        // these overrides.
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public void setQueryBuilder(QueryBuilder queryBuilder) {

                //排除的模型不可见
                QFilter entityFilter = new QFilter("id", "not in", filterEntity);

                // Filters already built from the user's search and filter panel.
                QFilter[] filters  = queryBuilder.getFilters();
               // A type.name filter whose string value contains the DataComb enum name gets its
               // value replaced by the localized "data combination" label; DataStruct likewise
               // gets the "data structure" label. DataComb is checked first, so a value containing
               // both names gets the DataComb label.
               for(QFilter filter:filters){
                  if("type.name".equals(filter.getProperty()) && filter.getValue() instanceof  String
                  && filter.getValue().toString().contains(ResourceTypeEnum.DataComb.getName())){
                      filter.__setValue(ResManager.loadKDString("数据组合", "DataModelListPlugin_10", "epm-epml-formplugin"));

                  }else if("type.name".equals(filter.getProperty()) && filter.getValue() instanceof  String
                          && filter.getValue().toString().contains(ResourceTypeEnum.DataStruct.getName())){
                      filter.__setValue(ResManager.loadKDString("数据结构", "DataModelListPlugin_12", "epm-epml-formplugin"));

                  }
               }

                // Copied into a list because the filter array has a fixed size. The exclusion
                // filter is appended so that the models in filterEntity stay hidden whatever the
                // user filters on.
                List<QFilter> filterList = Lists.newArrayList(filters);
                filterList.add(entityFilter);

                // The combined filters must be set before the base provider receives the builder,
                // or the exclusion is not applied.
                queryBuilder.setFilters(filterList.toArray(new QFilter[]{}));
                super.setQueryBuilder(queryBuilder);
            }

            @Override
            public DynamicObjectCollection getData(int start, int limit) {

                // One page of rows from the base provider, for example start 0 with limit 20.
                DynamicObjectCollection dys = super.getData(start, limit);

                if (dys != null) {

                    // Collects the ids of just this page, so the helper lookups below cover only
                    // the visible rows.
                    List<Long> ids = new ArrayList<>(dys.size());
                    for(final DynamicObject dy : dys)
                    {
                        ids.add(dy.getLong("id"));
                    }
                    // Maps each data model id on the page to its main model id; the two maps below
                    // are derived from it.
                    Map<Long, Long> dataModelToMain = DataModelPresetHelper.getDataModelMainIdMap(ids);

                    // Serialized as JSON into the page cache so that later clicks and copy
                    // operations can look up the main model id.
                    getPageCache().put(MODEL_MAPPING_CACHE, JSON.toJSONString(dataModelToMain));

                    // Rebuilds the table-exists flags from the page ids together with their main
                    // model mapping.
                    dataModelTableExist = DataModelPresetHelper.getDataModelTableExistMap(ids, dataModelToMain);

                    dataModelNames = DataModelPresetHelper.getDataModelNameMap(dataModelToMain);

                } else {
                    // An empty page stores "{}". openResourceEditor's object-shape check still
                    // passes on it, and that method then falls through to the type's edit form.
                    getPageCache().put(MODEL_MAPPING_CACHE, "{}");
                }

                return dys;

            }

        });

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the platform's default link handling. Only the number column opens anything;
        // other link columns do nothing.
        args.setCancel(true);
        if ("number".equals(args.getFieldName())) {
            // The focused row's primary key, used to pick which form to open.
            Long id = (Long) this.getFocusRowPkId();
            // 组合模型另外处理
            if (isDataComb(id)) {
                // Combination models open through IntegratedModeHelper with no catalog id.
                IntegratedModeHelper.openForm(this, null, id);
            } else {
                // A preset model that has its own entity opens that entity's form in a new main
                // tab. The page id is built from the entity plus this list's page id.
                DataModelPresetEnum dataModelPresetEnum = DataModelPresetEnum.getDataModelPreset(id);
                if (dataModelPresetEnum != null && dataModelPresetEnum.getEntity() != null) {
                    Map<String, Object> params = new HashMap<>(16);
                    params.put("source_app", "epm");
                    params.put("datamodel", id);
                    FormOpener.showForm(this, dataModelPresetEnum.getEntity(), "", params, "", ShowType.MainNewTabPage, dataModelPresetEnum.getEntity() + getView().getPageId());
                } else {
                    // Any other model opens its editor in edit mode, not as a copy.
                    openResourceEditor(id, false);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        String operateKey = ((FormOperate) args.getSource()).getOperateKey();

        // Delete is checked up front: if any selected id is a preset model, the whole operation is
        // cancelled. For example, three selected rows with one preset among them delete none.
        if ("delete".equals(operateKey)) {

            Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();

            boolean hasPreset = false;
            for (Object pkid : primaryKeyValues) {
                DataModelPresetEnum dataModelPresetEnum = DataModelPresetEnum.getDataModelPreset((Long) pkid);
                if (dataModelPresetEnum != null) {
                    hasPreset = true;
                    break;
                }
            }

            if (hasPreset) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("预置数据模型不允许删除。", "DataModelListPlugin_1", "epm-epml-formplugin"));
            }

            // No other operation is checked here.
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The operation key picks a branch below; the operation name comes from an option variable
        // and is used only in the log entry.
        String operateKey = args.getOperateKey();
        Long id;
        FormOperate formOperate = (FormOperate) args.getSource();
        String operatename = formOperate.getOption().getVariableValue("operatename");
        // Stays null for branches that do not set it, so their log entry carries no keys.
        Object[] primaryKeyValues = null;

        // Shared parameters for the forms opened below; the import branch builds its own map
        // instead.
        Map<String, Object> params = new HashMap<>(16);
        params.put("source_app", "epm");

        // The catalog id is added as a long only when the page cache holds a non-empty value.
        String catalogId = getCatalogId();
        if (StringUtils.isNotEmpty(catalogId)) {
            params.put("catalog", IDUtils.toLong(catalogId));
        }

        // Opens the model type picker filtered to the data model group. The chosen form id comes
        // back through the select_resource callback.
        if ("select_type".equals(operateKey)) {

            params.put("group", ResourceTypeGroupEnum.DataModel.value());
            //新建菜单
            FormOpener.showForm(this, "epdm_dm_type_select", "", params, "select_resource");

        } else if ("frommetadata".equals(operateKey)) {
            // Adds the catalog parameters and opens the metadata import. Its result comes back
            // through get_meta.
            params.putAll(CatalogUtil.getCatalogParam());
            FormOpener.showForm(this, "iscx_import_meta2resource", null, params, "get_meta");

        } else if ("copy_model".equals(operateKey)) {
            // getSelectedId throws unless exactly one row is selected; the selected model then
            // opens in copy mode.
            id = getSelectedId();
            primaryKeyValues = new Object[]{id};
            if (null != id) {
                openResourceEditor(id, true);
            }
        }else if ("reverse".equals(operateKey)) {
            //反向创建
            FormOpener.showForm(this, "epdm_dm_reverse", null, params, "refresh_list");

        } else if ("topology".equals(operateKey)) {
            //拓扑图
            id = getSelectedId();
            // The selected id is unboxed into showTopologyView's long parameter.
            primaryKeyValues = new Object[]{id};
            // Opens the topology view for the single selected model.
            showTopologyView(id);

        } else if ("show_history".equals(operateKey)) {
            //显示历史记录
            id = getSelectedId();
            primaryKeyValues = new Object[]{id};

            // Opens the resource history list filtered to records whose resid equals the selected
            // id, in a new main tab with rights checking enabled.
            ListShowParameter param = new ListShowParameter();
            param.setBillFormId("isc_res_history");
            param.setFormId("bos_list");
            QFilter qFilter = new QFilter("resid", "=", id);
            param.getListFilterParameter().setQFilters(Collections.singletonList(qFilter));
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(param, getView(),getBizAppId());
            param.setHasRight(true);
            getView().showForm(param);

        } else if ("import".equals(operateKey)) {
            // The import form gets only the entity name, with no catalog or source app. Its tab
            // page id is tied to this page, so there is one tab per list page.
            Map<String, Object> importParams =new HashMap<>(16);
            importParams.put("entityName","epdm_dm");
            FormOpener.showForm(this, "epdm_dm_import", "", importParams, "import",
                    ShowType.MainNewTabPage, "epdm_dm_import"+getView().getPageId());
        } else if ("export".equals(operateKey) || "export_batch".equals(operateKey)) {
            // For export, this code only records the selected ids for the log entry.
            primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
        }else if ("delete".equals(operateKey)) {
            // The confirm message's %s is filled with the selection count, for example 3. The
            // callback id equals "delete", which confirmCallBack matches.
            primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey, this);
            getView().showConfirm(String.format( ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？", "DataModelListPlugin_2", "epm-epml-formplugin"), primaryKeyValues.length), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks);
        } else if ("excuteddl".equals(operateKey)) {
            // 组合模型不在此执行DDL
            for (ListSelectedRow selectedRow : getSelectedRows()) {
                // A single combination model in the selection stops the operation with an error.
                // The return also skips writeLog, so no log entry is written.
                if (isDataComb((Long) selectedRow.getPrimaryKeyValue())) {
                    getView().showErrorNotification(ResManager.loadKDString("组合模型需要在部署时执行DDL。", "DataModelListPlugin_13", "epm-epml-formplugin"));
                    return;
                }
            }
            // Adds the selected ids, serialized, as the datamodel parameter before the DDL form
            // opens.
            buildExcuteddlParams(params);
            FormOpener.showForm(this, "epdm_dm_excuteddl", null, params, "refresh_list");

        } else if ("load_entity".equals(operateKey)) {
            //用来刷实体数据
            loadEntityFiles();

        }
        // Logs every operation key that reaches this point, unrecognized keys included.
        writeLog("epdm_dm", new OpCodeInfo(formOperate.getOperateKey(),operatename), primaryKeyValues);
    }

    //插入实体表到库里面
    protected void loadEntityFiles() {
        // Reads the bundled entity file and decodes it through GZIPUtils.unZipAndBase64 into a
        // JSON array of entity records.
        try {
            String voucherEntity = ESUtils.getResourceFileAsString("epml/entity/t_epm_entity.dts");
            JSONArray jsonArray = (JSONArray) JSONUtils.parse(GZIPUtils.unZipAndBase64(voucherEntity.trim()),
                    JSONArray.class);

            // Each map element is deserialized into a DynamicObject of the entity named by its
            // "$entityname" field and imported; non-map elements are skipped.
            for (Object object : jsonArray) {
                if (object instanceof Map) {
                    String entityName = ((Map) object).get("$entityname").toString();
                    DynamicObject importObj = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(entityName,
                            JSONObject.toJSONString(object));
                    FileResourceImportHelper.importByDynamic(importObj, entityName);
                }
            }
            // 实体创建好后，就创建表。只创建Clickhouse，没有创建临时表，没有创建sqlserver
            Optional<String> result = this.ckCreateTable();
            if (result.isPresent()) {
                getView().showTipNotification(result.get());
            } else {
                getView().showSuccessNotification(ResManager.loadKDString(
                        "执行成功。", "DataModelListPlugin_9", "epm-epml-formplugin"));
            }

        } catch (Exception ex) {
            // Any failure, including one from table creation, is logged and then replaced by a
            // generic import-failed business exception.
            log.error("loadEntityFiles", ex);
            throw new KDBizException(
                    ResManager.loadKDString("实体模型导入失败。", "DataModelListPlugin_8", "epm-epml-formplugin"));
        }
    }
    
    // 实体创建好后，就创建表。只创建Clickhouse，没有创建临时表，没有创建sqlserver
    protected Optional<String> ckCreateTable() {
        // Reads the ClickHouse link name and whether the data warehouse route is itself
        // ClickHouse.
        String databaselink = EPDMConstant.getClickHouseLinkNoCheck();
        boolean isSelfCk = EpbsDataSourceFactory.isClickhouse(EPDMConstant.getDWRoute());
        // 创建DBLINK
        if (EPDMConstant.isClickHouseByPreset(DataModelPresetEnum.T_EPM_VOUCHER.getId()) && !isSelfCk) {
            Optional<String> result = MainModelCreateServiceHelper
                    .createDBLinkByClickHouse(databaselink);
            if (result.isPresent()) {
                return result;
            }
        }
        // Each of the voucher, balance and cash flow tables is created only if it is missing, so
        // running the load again skips tables that already exist.
        if (!MainModelCreateServiceHelper.tableExistByClickHouse(DataModelPresetEnum.T_EPM_VOUCHER.getId(),
                databaselink)) {
            MainModelCreateServiceHelper.createTableByClickHouse(DataModelPresetEnum.T_EPM_VOUCHER.getId(),
                    databaselink);
        }
        if (!MainModelCreateServiceHelper.tableExistByClickHouse(DataModelPresetEnum.T_EPM_BALANCE.getId(),
                databaselink)) {
            MainModelCreateServiceHelper.createTableByClickHouse(DataModelPresetEnum.T_EPM_BALANCE.getId(),
                    databaselink);
        }
        if (!MainModelCreateServiceHelper.tableExistByClickHouse(DataModelPresetEnum.T_EPM_CASHFLOW.getId(),
                databaselink)) {
            MainModelCreateServiceHelper.createTableByClickHouse(DataModelPresetEnum.T_EPM_CASHFLOW.getId(),
                    databaselink);
        }
        // An empty result means every step ran without a message.
        return Optional.empty();

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        super.confirmCallBack(messageBoxClosedEvent);

        // Acts only when the delete confirmation is closed with Yes; any other answer leaves the
        // data untouched.
        if ("delete".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {

            // Rereads the selection at confirm time and deletes through the iscx_resource entity,
            // with the ishasright option set to true.
            Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();

            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "iscx_resource", primaryKeyValues, option);
            ListView listView = (ListView) getView();
            // 删除成功
            if (operationResult.isSuccess()) {

                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DataModelListPlugin_3", "epm-epml-formplugin"));

                listView.clearSelection();
                listView.refresh();
            } else {
                listView.showOperationResult(operationResult);

                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (!successPkIds.isEmpty()) {
                    listView.clearSelection();
                    listView.refresh();
                }
            }

        }
    }

    /**
     * 获取选择行id
     *
     * @return id
     */
    private Long getSelectedId() {
        // Throws a business exception for zero or several selected rows, so callers receive the
        // key of exactly one row.
        ListSelectedRowCollection selectedRows = getSelectedRows();

        if (selectedRows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择一行数据。", "DataModelListPlugin_4", "epm-epml-formplugin"));

        } else if (selectedRows.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("只能选择一行数据。", "DataModelListPlugin_5", "epm-epml-formplugin"));
        }

       return (Long) selectedRows.get(0).getPrimaryKeyValue();
    }

    private void showTopologyView(long id) {
        // Ids of zero or less are ignored silently. Otherwise the resource's type number and id
        // are passed to the topology form, whose page id combines this page id with the resource
        // id.
        if (id > 0) {
            DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
            String type = res.getDynamicObject("type").getString("number");

            Map<String, Object> params = new HashMap<>(16);
            params.put("type", type);
            params.put("id", id);

            //重新打开表单的属性
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("iscx_topology_view");
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, getView(),getBizAppId());
            formShowParameter.setPageId("iscx_topology_view" + getView().getPageId() + id);
            formShowParameter.setCustomParams(params);
            formShowParameter.setHasRight(true);
            getView().showForm(formShowParameter);
        }
    }

    private void openResourceEditor(long id, boolean isCopy) {
        // Loads the model's type, then reads the cached page mapping for this row's main model id.
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "epdm_dm", "type,dev_tenant,name");
        ResourceTypeEnum type = ResourceTypeEnum.get(res.getString("type.id"));
        String json = getPageCache().get(MODEL_MAPPING_CACHE);
        // The mapping is used only when the cache holds a string that starts with "{" and ends
        // with "}". Otherwise the type's editor opens with 0 as the main model id.
        if(!StringUtils.isEmpty(json) && json.startsWith("{") && json.endsWith("}")){
            JSONObject jObj = JSON.parseObject(json);
            long dataModelId = D.l(jObj.get(id));
            // A non-empty main model id (for example 202 for row 101) on a DataTable model opens
            // the main model form, with datamodel set to 101 and id set to 202.
            if (!jObj.isEmpty() && IDUtils.isNotEmptyLong(dataModelId) && ResourceTypeEnum.DataTable == type) {
                openMainModel(id, dataModelId, this, isCopy, "refresh_list");
            } else if (ResourceTypeEnum.DataComb == type) {
                Map<String, Object> params =new HashMap<>(16);
                params.put("datamodel",id);
                params.put("add",true);
                FormOpener.showForm(this, "epdm_im_list_add", ResManager.loadKDString("复制组合模型", "DataModelListPlugin_11", "epm-epml-formplugin"), params,
                        "to_integrated_model", ShowType.Modal);
            } else {
                // Other types open their type's own edit form, with whatever main model id was
                // found.
                openResourceEditor(id, dataModelId, this, isCopy, "refresh_list", type.getEditFormId());
            }
        }else{
            openResourceEditor(id,0L, this, isCopy, "refresh_list",type.getEditFormId());
        }
    }

    /**
     * The editor receives the resource id, the main model id, the copy flag under "is_copy", and
     * the catalog parameters.
     */
    private static void openResourceEditor(long id, long dataModelId, AbstractFormPlugin form, boolean isCopy, String callBack, String editFormId) {
        Map<String, Object> params =new HashMap<>(16);
        params.put("id", id);
        params.put("datamodel", dataModelId);
        params.put("is_copy", isCopy);
        params.put("source_app", "epm");
        params.putAll(CatalogUtil.getCatalogParam());
        FormOpener.showForm(form, editFormId, null, params, callBack);
    }

    /**
     * Here datamodel carries the resource id and id carries the main model id, and the copy flag
     * goes under "isCopy" rather than "is_copy".
     */
    private static void openMainModel(long resMainId, long id, AbstractFormPlugin form, boolean isCopy, String callBack) {
        Map<String, Object> params =new HashMap<>(16);
        params.put("datamodel", resMainId);
        params.put("id", id);
        params.put("isCopy", isCopy);
        params.put("source_app", "epm");
        FormOpener.showForm(form, EpdmDatamodelTableEnum.getFormId(), null, params,callBack);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        super.closedCallBack(e);

        // Dispatches on the callback id that was set when the child form was opened.
        Object returnData = e.getReturnData();

        if ("select_resource".equals(e.getActionId())) {

            // The type picker returns a form id; null means the picker closed without a choice.
            // The combination editor goes through IntegratedModeHelper with the catalog, and any
            // other form opens directly.
            String formId = D.s(returnData);
            if (formId != null) {
                Map<String, Object> params =new HashMap<>(16);
                params.put("catalog", getCatalogId());
                params.put("source_app","epm");
                params.putAll(CatalogUtil.getCatalogParam());
                if (ResourceTypeEnum.DataComb.getEditFormId().equalsIgnoreCase(formId)) {
                    IntegratedModeHelper.openForm(this, IDUtils.toLong(getCatalogId()), null);
                } else {
                    FormOpener.showForm(this, formId, null, params, "refresh_list");
                }
            }

        } else if ("get_meta".equals(e.getActionId())) {

            // Only a map result from the metadata import is passed on; its follow-up form reports
            // back through refresh_list.
            if (returnData instanceof Map) {
                ImportMetaToIscxResourceHelper.showImportModel((Map) returnData, this, "refresh_list");
            }
        } else if ("refresh_list".equals(e.getActionId())) {

            // The list refreshes when the returned id is greater than zero (showing a saved notice
            // only if saveSuccess is present) or when msg contains "success". Any other result
            // leaves the list as it is.
            if (returnData instanceof Map) {
                Map data = (Map) returnData;
                String msg = (String) data.get("msg");
                if (D.l(data.get("id")) > 0) {
                    getView().invokeOperation("refresh");
                    if (data.containsKey("saveSuccess")) {
                        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataModelListPlugin_6", "epm-epml-formplugin"));
                    }
                } else if (msg != null && msg.contains("success")) {
                    getView().invokeOperation("refresh");
                }
            }
        } else if ("to_integrated_model".equals(e.getActionId())) {
            // The add dialog's returned map is forwarded as parameters to the combination editor.
            // It opens in a tab keyed by the DataComb number plus the model id, and only when the
            // id is non-null.
            if (returnData instanceof Map) {
                Map<String, Object> params = (Map) returnData;
                Long id = IDUtils.toLong(params.get("datamodel"));
                if (IDUtils.isNotNull(id)) {
                        FormOpener.showForm(this, ResourceTypeEnum.DataComb.getEditFormId(), "",params, "refresh_list", ShowType.MainNewTabPage, ResourceTypeEnum.DataComb.getNumber() + id);
                }
            }
        }
    }

    protected String getCatalogId() {
        // Can be null or empty; callers check before use.
        return getView().getPageCache().get("catalogId");
    }

    protected void buildExcuteddlParams(Map<String, Object> params) {
        // With no selected ids, the parameters are left unchanged.
        List<Long> datamodelIds = getSelectedIds();
        if (CollectionUtils.isEmpty(datamodelIds)) {
            return;
        }

        if (CollectionUtils.isNotEmpty(datamodelIds)) {
            params.put("datamodel", SerializationUtils.toJsonString(datamodelIds));
        }
    }

    protected boolean isDataComb(Long id) {
        // Loads the model record on each call, so the DDL check loads one record per selected row.
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "epdm_dm", "type,dev_tenant,name");
        ResourceTypeEnum type = ResourceTypeEnum.get(res.getString("type.id"));
        return ResourceTypeEnum.DataComb == type;
    }
}
