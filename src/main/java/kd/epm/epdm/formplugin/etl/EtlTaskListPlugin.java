/*
 * Serves as the list page for ETL tasks: it limits rows by a data-permission lookup, reformats the
 * schedule and source-model columns, and reacts to toolbar operations once they succeed.
 * Successful operations open forms such as the running-configuration dialog, the import tab, the
 * copy dialog, the start page and the add dialog, or run export and delete follow-ups. Dialogs
 * report back through closedCallBack by action id. A "base_add" return map opens the task editor,
 * a "startbtn" return goes to the task helper, and any non-null return refreshes the list. Export
 * loads the selected tasks, blanks their member mappings and middle model in memory, writes model
 * tags into show_srcmodel and hands them to the shared exporter with referenced preset models.
 * Each operation except delete is logged at the end of afterDoOperation; delete writes its own
 * entry.
 */
package kd.epm.epdm.formplugin.etl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.service.BizDataPermService;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;
import kd.epm.epbs.common.export.ExportDynamicParamVo;
import kd.epm.epbs.common.export.ExportDynamicUtil;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.dataperm.EpdmBizDataPermHandler;
import kd.epm.epdm.business.dataperm.context.EpdmBizTreeListPermContext;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.util.IDataModelUtils;
import kd.epm.epdm.formplugin.etl.util.DataFlowTriggerUtil;
import kd.epm.epdm.formplugin.etl.util.DataQueryUtil;

/**
 * ETL任务-列表插件
 */
public class EtlTaskListPlugin extends AbstractEtlListPlugin {

    /**
     * Used only in showVoucherCollectionPage, to record a warning when writing the start-task log
     * throws.
     */
    private static final Log log = LogFactory.getLog(EtlTaskListPlugin.class);

    private static final String BTN_ADD = "btnadd";
    private static final String LIT_ADD = "litadd";
    /**
     * Public key of the notice toolbar item; afterDoOperation matches the same literal
     * "notice_btn" in its switch.
     */
    public static final String NOTICE_BTN = "notice_btn";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * Runs the inherited filter first, then narrows the list to the record ids the permission
     * service returns for this entity. A null result adds no id filter, so the list stays as the
     * parent filter left it; a non-null collection adds an "id in" condition over exactly those
     * ids.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 数据权限
        Map<String, String> customPram = new HashMap<>(8);
        customPram.put("bizNum", "epdm_etl_task");
        customPram.put("creator_id", "creater_id");
        Collection<Long> ids = BizDataPermService.INSTANCE.getBizRecords(createPermContext(customPram), null);
        if (ids != null) {
            e.getQFilters().add(new QFilter("id", "in", ids));
        }
    }

    /**
     * Builds a READ_WRITE tree-list permission context for epdm_etl_task, attaches the caller's
     * custom parameter and the EPDM permission handler, and is called only from setFilter.
     */
    private BizTreeListPermContext createPermContext(Object obj) {
        BizTreeListPermContext bizTreeListPermContext = new EpdmBizTreeListPermContext("epdm_etl_task",
                DataPermTypeEnum.READ_WRITE);
        bizTreeListPermContext.setCustomParam(obj);
        bizTreeListPermContext.setHandler(new EpdmBizDataPermHandler());
        return bizTreeListPermContext;
    }

    /**
     * Runs before rows are rendered. For each row whose run_type is "scheduled", it replaces the
     * raw schedule value with the description DataFlowTriggerUtil builds from it, with a second
     * argument of 2. Rows of other run types keep their stored schedule value. Only the page data
     * being packaged is changed.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection pageData = e.getPageData();
        for (DynamicObject row : pageData) {
            if ("scheduled".equals(row.getString("run_type"))) {
                row.set("schedule", DataFlowTriggerUtil.getRecentTopPlansDesc(D.s(row.get("schedule")), 2));
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // F7 列表中编码不显示为超链接
        if ("bos_listf7".equals(getView().getFormShowParameter().getFormId())) {
            e.getNoLinkKey().add("number");
        }
        // The show_srcmodel column shows the source data model's number when one is set, otherwise
        // the web API's number; if neither is set, the default formatted value is kept.
        if (e.getSource() instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc) e.getSource();
            if ("show_srcmodel".equals(columnDesc.getKey())) {
                DynamicObject rowData = e.getRowData();
                if (rowData.get("datamodesrc") != null) {
                    e.setFormatValue(rowData.get("datamodesrc.number"));
                } else if (rowData.get("webapi") != null) {
                    e.setFormatValue(rowData.get("webapi.number"));
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * Dispatches by action id: "base_add" comes from the copy or add dialog, and "startbtn" from
     * the task start page. The final refresh is independent of the action id. Any callback with
     * non-null return data, including "refresh_list" and "running_conf", reloads the list, while a
     * dialog closed without data leaves it untouched.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("base_add".equals(actionId)) {
            if (returnData != null) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EtlTaskListPlugin_1",
                        "epm-epml-formplugin", new Object[0]));
                // The add and copy dialogs are expected to return a map holding id and number, and
                // copyId when copying; openStepForm reads those keys.
                Map<String, Object> openStepForm = (Map<String, Object>) returnData;
                this.openStepForm(openStepForm);
            }
        } else if ("startbtn".equals(actionId)) {
            EPDMETLTaskHelper.etlCollectionPageBack(this.getView(), returnData, getBillList().getEntityId());
        }
        if (returnData != null) {
            ListView view = (ListView) this.getView();
            view.refresh();
        }
    }

    /**
     * Opens the task editor in a new main tab, in "new" mode, with the returned number. The
     * primary key is the returned id unless copyId is present, in which case the copy id wins and
     * iscopy is set. For example, {id: 10, copyId: 7} opens record 7 as a copy. No close callback
     * is registered, so closing this editor does not refresh the list.
     */
    private void openStepForm(Map<String, Object> returnData) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), getBizAppId());
        formShowParameter.setCustomParam("number", returnData.get("number"));
        formShowParameter.setCustomParam("actType", "new");

        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId("epdm_etl_task");
        formShowParameter.setPkId(returnData.get("id"));
        Object copyId = returnData.get("copyId");
        if (copyId != null) {
            formShowParameter.setPkId(copyId);
            formShowParameter.setCustomParam("iscopy", true);
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Replaces the default link behaviour of the number column with the task editor in edit mode.
     * The page id is the list page id plus the task's primary key, so each task gets its own page
     * id under this list.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if ("number".equals(args.getFieldName())) {
            args.setCancel(true);
            BaseShowParameter formShowParameter = new BaseShowParameter();
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), getBizAppId());
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.setFormId("epdm_etl_task");
            // With no focused row, the editor opens without a primary key or edit parameters.
            if (this.getFocusRowPkId() != null) {
                formShowParameter.setPkId(this.getFocusRowPkId());
                formShowParameter.setPageId(this.getView().getPageId() + this.getFocusRowPkId());
                formShowParameter.setCustomParam("id", this.getFocusRowPkId());
                formShowParameter.setCustomParam("actType", "edit");
                // 打开任务前升级步骤ID
                EPDMETLTaskHelper.upgradeVcId((Long) this.getFocusRowPkId());
            }
            // When this editor closes with return data, closedCallBack refreshes the list.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "refresh_list"));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
    }

    /**
     * Every follow-up below runs only after the platform operation has already completed. A failed
     * result stops here with no follow-up and no log. A null result is treated like success.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        if (operationResult != null && (!operationResult.isSuccess())) {
            // 操作失败，不做任何处理并且返回
            return;
        }
        String operateKey = args.getOperateKey();
        FormOperate formOperate = (FormOperate) args.getSource();
        // The option variable "operatename" supplies the display name written to the operation log
        // at the end of this method.
        String operatename = formOperate.getOption().getVariableValue("operatename");
        Object[] primaryKeyValues = null;
        switch (operateKey) {
            // 启动方案修改
            case "running_conf":
                // Only a single selection is accepted. The dialog gets the first selected id, and
                // its close callback uses "running_conf", so closedCallBack refreshes the list
                // when the dialog returns data.
                primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
                if (this.getSelectedRows().size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EtlTaskListPlugin_5",
                            "epm-epml-formplugin", new Object[0]));
                    break;
                }
                Map<String, Object> param = new HashMap<>(16);
                param.put("id", primaryKeyValues[0]);
                FormOpener.showForm(this, "epdm_etl_running_conf", ResManager.loadKDString("启动方案修改",
                        "EtlTaskListPlugin_6", "epm-epml-formplugin", new Object[0]), param, operateKey);
                break;
            case "export":
                this.export();
                break;
            case "import":
                // The tab id is suffixed with this list's page id, so each list page opens its own
                // import tab; the "refresh_list" callback reloads the list when the tab returns
                // data.
                Map<String, Object> params = new HashMap<>(16);
                params.put("entityName", "epdm_etl_task");
                FormOpener.showForm(this, "epdm_etl_task_import", "", params, "refresh_list", ShowType.MainNewTabPage,
                        "epdm_etl_task_import" + this.getView().getPageId());
                break;
            // 部署任务
            case "deploy_lst":
                primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
                // Passes ToBeDeployed as the only allowed current status and Deployed as the
                // target to the inherited act, under the localized name shown to the user.
                this.act(primaryKeyValues,
                        "deploy", ResManager.loadKDString("部署任务", "EtlTaskListPlugin_7", "epm-epml-formplugin",
                                new Object[0]),
                        new ETLStatusEnum[]{ETLStatusEnum.ToBeDeployed}, ETLStatusEnum.Deployed);
                break;
            // 任务启动
            case "startbtn":
                showVoucherCollectionPage();
                break;
            // 复制
            case "copy":
                // Copy accepts one selected row only. It opens the basic-info dialog modally in
                // ADDNEW status with the source id and iscopy set. Its "base_add" callback then
                // leads through closedCallBack to openStepForm.
                if (this.getSelectedRows().size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EtlTaskListPlugin_5",
                            "epm-epml-formplugin", new Object[0]));
                    break;
                }
                Object primaryKeyValue = this.getSelectedRows().get(0).getPrimaryKeyValue();
                primaryKeyValues = new Object[]{primaryKeyValue};
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("epdm_etl_info");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                Map<String, Object> customParams = formShowParameter.getCustomParams();
                customParams.put("iscopy", true);
                customParams.put("id", primaryKeyValue);
                customParams.put("actType", "new");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "base_add"));
                this.getView().showForm(formShowParameter);
                break;
            // 删除清洗配置
            case "delete":
                // The tasks themselves were already deleted by the successful operation. This step
                // also removes cleansing configurations whose collecttask is one of the deleted
                // ids, then disables the matching integration tasks. An empty selection skips both
                // steps but still writes the log.
                primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
                if (primaryKeyValues != null && primaryKeyValues.length > 0) {
                    DeleteServiceHelper.delete("epdm_cleardataconfig",
                            new QFilter("collecttask", "in", primaryKeyValues).toArray());
                    // 删除时停用对应的集成任务
                    disableAfterDel(primaryKeyValues);
                }
                // The tasks are gone now, so the log names them by the numbers of the selected rows.
                OperationLogUtil.writeLog("epdm_etl_task", new OpCodeInfo(operateKey, ResManager.loadKDString("删除",
                        "EtlTaskListPlugin_4", "epm-epml-formplugin")), new MultiLangEnumBridge("编码：%s", "AbstractEtlListPlugin_7",
                        "epm-epml-formplugin", getSelectedRows().stream().map(row -> row.getNumber()).collect(Collectors.joining(","))));
                break;
            case "btnadd":
            case "litadd":
                // Add ignores the selection for opening the form; the selected keys are gathered
                // only for the log. The base-info dialog's "base_add" callback leads to
                // openStepForm after saving.
                primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
                DataQueryUtil.openBaseInfoForm(this, null, "base_add");
                break;
            case "notice_btn":
                // The selection is gathered only so the log records which rows were selected when
                // the notice list was opened.
                primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
                // 打开通知发送列表
                DataQueryUtil.openBaseList(this, 1000, 600, "epdm_etl_notice_send");
                break;
            case "iscx_debug":
                FormOpener.showForm(this, "epdm_etl_iscx_debug", "", null, operateKey);
                break;
            case "openvar":
                FormOpener.openBaseList(this, "epdm_etl_task_var", null, "40%", "60%",
                        null, null);
                break;
            default:
                break;
        }

        // Delete is logged in its own case above, so it is skipped here to avoid a second entry.
        // For operations that never read the selection, such as export, import, iscx_debug and
        // openvar, primaryKeyValues is still null when logged.
        if (!"delete".equals(operateKey)) {
            writeLog("epdm_etl_task", new OpCodeInfo(operateKey, operatename),  primaryKeyValues);
        }
    }

    /**
     * Exports the selected tasks into a .dts file named after their numbers joined with "&" and
     * cut to 30 characters. For example, four 10-character numbers give 40 + 3 = 43 characters,
     * and the first 30 of them are kept.
     */
    private void export() {
        Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(primaryKeyValues,
                MetadataServiceHelper.getDataEntityType("epdm_etl_task"));
        List<String> numbers = Arrays.stream(dynamicObjects).map(e -> e.getString("number")).collect(Collectors.toList());
        String fileName = String.join("&", numbers);
        if (fileName.length() > 30) {
            fileName = fileName.substring(0, 30);
        }

        // Source and target data model ids are gathered only when positive, so tasks without a
        // model contribute nothing. The same id may appear twice, which the "in" filter absorbs.
        List<Long> refDataModelIds = new ArrayList<>(10);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long dataModelSrcId = dynamicObject.getLong("datamodesrc_id");
            if (dataModelSrcId > 0) {
                refDataModelIds.add(dataModelSrcId);
            }
            long dataModelTarId = dynamicObject.getLong("datamodetar_id");
            if (dataModelTarId > 0) {
                refDataModelIds.add(dataModelTarId);
            }
        }
        List<DynamicObject> refList = new ArrayList<>(10);
        if (!refDataModelIds.isEmpty()) {
            // The preset rows whose datamodel is one of those ids are loaded in full and passed to
            // the exporter as referenced objects. With no model ids, the reference array is empty.
            DynamicObjectCollection collection = QueryServiceHelper.query("epdm_dm_preset", "id",
                    new QFilter[]{new QFilter("datamodel", "in", refDataModelIds)});
            List<Long> ids = (List) collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            DynamicObject[] refs = BusinessDataServiceHelper.load(ids.toArray(),
                    MetadataServiceHelper.getDataEntityType("epdm_dm_preset"));
            refList.addAll(Arrays.asList(refs));
        }
        // Ids of the catalogs whose numbers are in the preset catalog enum are turned into keys of
        // the form "iscx_catalog_" plus the id, and passed to the exporter as its last argument.
        QFilter qFilter = new QFilter("number", "in", CataLogPresetEnum.allNumbers());
        DynamicObjectCollection cataLogs = QueryServiceHelper.query("iscx_catalog", "id", qFilter.toArray());
        Set<String> cataLogIds = (Set) cataLogs.stream().map(o -> "iscx_catalog_" + o.getLong("id"))
                .collect(Collectors.toSet());
        Set<String> igPkSet = new HashSet<>(16);
        igPkSet.addAll(cataLogIds);

        // These edits touch only the loaded objects and are never saved back. They must happen
        // before export so the file carries no member mappings on multidimensional targets and no
        // middle data model.
        clearMemberMap(dynamicObjects);

        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("datamodelmid", null);
        }

        // 导出时记录源、目标业务模型编码，供导入使用
        this.saveBizModelNumWhenExport(dynamicObjects);
        ExportDynamicParamVo exportDynamicParamVo = new ExportDynamicParamVo(this.getView(),
                fileName + ".dts", dynamicObjects, refList.toArray(new DynamicObject[0]), null, igPkSet);
        ExportDynamicUtil.export(exportDynamicParamVo);
    }

    /**
     * Each deleted task id goes to the integration service's disableAnyway, one call per id,
     * together with the fixed argument 5.
     */
    private void disableAfterDel(Object[] primaryKeyValues) {
        IscxService iscxService = new IscxService();
        for (Object primaryKeyValue : primaryKeyValues) {
            iscxService.disableAnyway(D.l(primaryKeyValue), 5);
        }
    }

    /**
     * 多维目标任务导出时清空成员映射
     */
    private void clearMemberMap(DynamicObject[] dynamicObjects) {
        // Only tasks whose target is multidimensional are changed; all other tasks keep their
        // mapping entries intact.
        for (DynamicObject etlTask : dynamicObjects) {
            if (EPDMETLTaskHelper.isMultiDsTarget(etlTask)) {
                for (DynamicObject mapping : etlTask.getDynamicObjectCollection("mapping_entries")) {
                    mapping.set("membermap", null);
                }
            }
        }
    }

    /**
     * 将源、目标的模型类型、模型编码和业务模型编码写入 show_srcmodel
     **/
    public void saveBizModelNumWhenExport(DynamicObject[] dynamicObjects) {
        for (DynamicObject etlTask : dynamicObjects) {
            List<String> showModelNumList = Lists.newArrayList(new String[]{" ", " ", " ", " ", " ", " "});
            // 多维数据源
            if (EPDMETLTaskHelper.isMultiDsSrc(etlTask)) {
                // A multidimensional source is tagged only when its app is EMR and the business
                // model row exists; otherwise its three slots stay blank.
                if (AppTypeEnum.EMR.getAppNum().equals(etlTask.getString("appsrc"))) {
                    QFilter qFilter = new QFilter("id", "=", etlTask.getLong("bizmodelsrcid"));
                    DynamicObject bizModel = QueryServiceHelper.queryOne("emr_bizmodel", "number", new QFilter[]{qFilter});
                    if (bizModel != null) {
                        showModelNumList.set(0, "MULTI");
                        showModelNumList.set(1, D.s(IDataModelUtils.getEntityValue(etlTask, "modelsrc", "shownumber")));
                        showModelNumList.set(2, bizModel.getString("number"));
                    }
                }
            } else if (EPDMETLTaskHelper.isEmrRelationSrc(etlTask)) {
                // For an EMR relational source, the data model id is first mapped to its main id
                // through the preset helper. That main id is used to read the business extension,
                // whose model id and business model id are then resolved through the model cache.
                // No extension found means no source tag.
                Long mainModelId = etlTask.getLong("datamodesrc_id");
                Map<Long, Long> idMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(mainModelId));
                MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExt(idMap.get(mainModelId));
                if (mdModel != null) {
                    EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(mdModel.getModelId().longValue());
                    BizModelBean bizModelBean = epbsModelCache.getBizModelById(mdModel.getBusModelId());
                    showModelNumList.set(0, "EMR_REL");
                    showModelNumList.set(1, ((ModelBean) epbsModelCache.getModel()).getShowNumber());
                    showModelNumList.set(2, bizModelBean.getNumber());
                }
            }
            // Target tagging mirrors the source. A multidimensional EMR target gets "MULTI", a
            // multidimensional CM target gets "EXTBCM" from the extended model, and an EMR
            // relational target gets "EMR_REL".
            if (EPDMETLTaskHelper.isMultiDsTarget(etlTask)) {
                if (AppTypeEnum.EMR.getAppNum().equals(etlTask.getString("apptar"))) {
                    QFilter qFilter = new QFilter("id", "=", etlTask.getLong("bizmodeltarid"));
                    DynamicObject bizModel = QueryServiceHelper.queryOne("emr_bizmodel", "number", new QFilter[]{qFilter});
                    if (bizModel != null) {
                        showModelNumList.set(3, "MULTI");
                        showModelNumList.set(4, D.s(IDataModelUtils.getEntityValue(etlTask, "modeltar", "shownumber")));
                        showModelNumList.set(5, bizModel.getString("number"));
                    }
                } else if (AppTypeEnum.CM.getAppNum().equals(etlTask.getString("apptar"))) {
                    long bizModelTarId = etlTask.getLong("bizmodeltarid");
                    if (bizModelTarId > 0) {
                        DynamicObject bizModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "number", new QFilter[]{new QFilter("id", "=", bizModelTarId)});
                        // For a CM target the EXTBCM tag is written only when the target business
                        // model id is positive and the extended model row was found.
                        if (bizModel != null) {
                            showModelNumList.set(3, "EXTBCM");
                            showModelNumList.set(4, D.s(IDataModelUtils.getEntityValue(etlTask, "modeltar", "shownumber")));
                            showModelNumList.set(5, bizModel.getString("number"));
                        }
                    }
                }

            } else if (EPDMETLTaskHelper.isEmrRelationTarget(etlTask)) {
                // Same resolution as the source branch, applied to the target data model id and
                // written to slots 3 to 5.
                Long mainModelId = etlTask.getLong("datamodetar_id");
                Map<Long, Long> idMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(mainModelId));
                MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExt(idMap.get(mainModelId));
                if (mdModel != null) {
                    EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(mdModel.getModelId().longValue());
                    BizModelBean bizModelBean = epbsModelCache.getBizModelById(mdModel.getBusModelId());
                    showModelNumList.set(3, "EMR_REL");
                    showModelNumList.set(4, ((ModelBean) epbsModelCache.getModel()).getShowNumber());
                    showModelNumList.set(5, bizModelBean.getNumber());
                }
            }
            StringJoiner showModelNumJoiner = new StringJoiner(",");
            for (String s : showModelNumList) {
                showModelNumJoiner.add(s);
            }
            etlTask.set("show_srcmodel", showModelNumJoiner.toString());
        }
    }

    /**
     * 任务启动
     */
    protected void showVoucherCollectionPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("epdm_vouchercollection");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCaption(ResManager.loadKDString("任务启动", "EtlTaskListPlugin_8",
                "epm-epml-formplugin", new Object[0]));
        // Loads every selected task, and the first one not in Deployed status stops the start with
        // an error naming it and its status, so the start page never opens for a mixed selection.
        // With no selection, tasks is null and the page opens without an id parameter.
        DynamicObject[] tasks = getFirstFromSelectedRows(this.getSelectedRows());
        if (ArrayUtils.isNotEmpty(tasks)) {
            for (DynamicObject task : tasks) {
                String status = D.s(task.get("status"));
                String number = D.s(task.get("number"));
                if (!ETLStatusEnum.Deployed.getNumber().equals(status)) {
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("当前选择的任务%1$s，状态为%2$s，不满足执行条件。",
                            "EtlTaskListPlugin_9", "epm-epml-formplugin", new Object[0]),
                            number, ETLStatusEnum.getName(status)));
                    return;
                }
            }
            // The ids come from the selected rows rather than the loaded tasks and are cast to
            // Long, so the list keys must be Long values.
            List<Long> ids = (List<Long>) this.getSelectedRows().stream().map(e -> (Long) e.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            showParameter.setCustomParam("id", ids);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, "startbtn"));
        // A failure while writing the start log is only logged as a warning, so it never prevents
        // the start page from opening.
        try {
            writeLog(new OperationTypeInfo("starttask", new MultiLangEnumBridge("启动任务",
                    "EtlTaskListPlugin_10", "epm-epml-formplugin")), null);
        } catch (Exception e) {
            log.warn(e.getMessage());
        }

        this.getView().showForm(showParameter);
    }

    /**
     * Despite its name, this loads all selected tasks, each with id, number, status and run_type
     * only. It returns null for a null or empty selection, which callers must check.
     */
    public DynamicObject[] getFirstFromSelectedRows(ListSelectedRowCollection selectedRows) {
        if (null != selectedRows && !selectedRows.isEmpty()) {
            QFilter filter = new QFilter("id", "in", selectedRows.stream()
                    .map(e -> e.getPrimaryKeyValue()).collect(Collectors.toList()));
            return BusinessDataServiceHelper.load("epdm_etl_task",
                    "id,number,status,run_type", new QFilter[]{filter});
        }
        return null;
    }

    /**
     * Two steps are used. A query first keeps the ids among primaryKeyValues whose status number
     * is in currList, then only those tasks are loaded in full. With three tasks selected and one
     * of them ToBeDeployed, a currList of [ToBeDeployed] returns one object.
     */
    @Override
    public DynamicObject[] getRowsByStatus(List<ETLStatusEnum> currList, Object[] primaryKeyValues) {
        List<String> statusList = currList.stream().map(ETLStatusEnum::getNumber).collect(Collectors.toList());
        QFilter filterStatus = new QFilter("status", "in", statusList);
        QFilter filter = new QFilter("id", "in", primaryKeyValues);
        DynamicObjectCollection ids = QueryServiceHelper.query("epdm_etl_task", "id",
                new QFilter[]{filter, filterStatus});
        List<Long> idList = new ArrayList<>(10);
        ids.forEach(dy -> idList.add(dy.getLong("id")));
        return BusinessDataServiceHelper.load(idList.toArray(),
                MetadataServiceHelper.getDataEntityType("epdm_etl_task"));
    }

    @Override
    public void retry(DynamicObject[] objects, ETLStatusEnum tar,
                      IscxService iscxService, List<DynamicObject> updates) {

    }

    @Override
    public void disable(DynamicObject[] objects, ETLStatusEnum tar,
                        IscxService iscxService, List<DynamicObject> updates) {

    }

    @Override
    public void tryTerminate(DynamicObject[] objects, ETLStatusEnum tar,
                             IscxService iscxService, List<DynamicObject> updates) {

    }

    /**
     * Starts from the form id of the event's source parameter. When the form being opened is a
     * list, the bill form id the list shows is returned instead of the list form's own id.
     */
    public String getFormId(PreOpenFormEventArgs e) {
        String formId = ((FormShowParameter) e.getSource()).getFormId();
        if (e.getFormShowParameter() instanceof ListShowParameter) {
            // 如果是列表界面
            formId = ((ListShowParameter) e.getFormShowParameter()).getBillFormId();
        }
        return formId;
    }
}
