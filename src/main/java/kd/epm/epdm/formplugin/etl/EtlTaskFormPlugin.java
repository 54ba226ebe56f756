/*
 * Drives a four-page wizard form that edits one ETL task record (entity epdm_etl_task), with the
 * current page number kept in the model field optstep. beforeBindData looks up the stored task by
 * id or number and adapts labels, grid headers, visibility and defaults to the kind of source and
 * target it has. propertyChanged clears dependent fields when an upstream choice changes, and
 * beforeF7Select narrows each lookup list using the current model values. Clicks open selector
 * forms whose results come back through closedCallBack, keyed by action id. On save or deploy,
 * activeTab and validity rerun the per-page checks; save copies the listed model fields onto the
 * loaded task, adds preset mapping rows, sets Draft or ToBeDeployed, and saves.
 */
package kd.epm.epdm.formplugin.etl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.misc.Json;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.enums.ISImpModeEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.fieldrange.BcmDimension;
import kd.epm.epdm.business.fieldrange.Item;
import kd.epm.epdm.business.fieldrange.MemberRange;
import kd.epm.epdm.business.fieldrange.Range;
import kd.epm.epdm.common.constant.EPDMETLTaskConstant;
import kd.epm.epdm.common.enums.CompareTypeEnum;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.enums.ETLTargetTypeEnum;
import kd.epm.epdm.common.enums.form.EpdmDsMultiEnum;
import kd.epm.epdm.common.util.IDataModelUtils;
import kd.epm.epdm.common.util.MetadataUtil;
import kd.epm.epdm.formplugin.etl.operation.EtlTaskOpFactory;
import kd.epm.epdm.formplugin.etl.operation.OperationAgs;
import kd.epm.epdm.formplugin.etl.util.DataFlowTriggerUtil;
import kd.epm.epdm.formplugin.etl.util.DataQueryUtil;
import kd.epm.epdm.formplugin.etl.util.EtlValidityUtil;

/**
 * etl基本信息配置表单
 */
public class EtlTaskFormPlugin extends AbstractFormPlugin
        implements WizardStepsListener, CellClickListener, ClickListener, BeforeF7SelectListener {
    /**
     * Logger used only by deploy, which records the exception before it shows the failure
     * notification.
     */
    private static final Log log = LogFactory.getLog(EtlTaskFormPlugin.class);

    /**
     * 入参：通过列表传回来的参数标识
     */
    private static final String INPUT_NUM = "number";

    /**
     * Model field holding the current wizard page as a number from 1 to 4. activeTab reads it and
     * writes it back, and beforeClosed clears its changed flag so that moving between pages does
     * not count as an unsaved edit.
     */
    private static final String INPUT_OPT_STEP = "optstep";
    /**
     * Operation key handled in two places: beforeDoOperation resets the dynamic parameters before
     * the save runs, and afterDoOperation then runs save() to write the task.
     */
    private static final String OPT_SAVE = "save";
    /**
     * Operation key for the previous-page button; afterDoOperation moves the wizard back by one
     * page through activeTab.
     */
    private static final String OPT_PRE = "pre";
    /**
     * Operation key for the next-page button; afterDoOperation moves the wizard forward by one
     * page through activeTab.
     */
    private static final String OPT_NEXT = "next";
    /**
     * Key of the tab container whose pages are listed in tabKeys; activeTab and showErrorIcon look
     * it up to switch pages.
     */
    private static final String TAB_ID = "tabap";
    /**
     * Callback id checked in confirmCallBack: a Yes answer under this id clears the data-changed
     * flag and closes the view without another unsaved-changes prompt.
     */
    private static final String DT_CHANGE_CALLBACK_ID = "contentChange";
    /**
     * Tab page keys in wizard order. Page n activates tabKeys[n - 1], so this array must hold as
     * many entries as the upper limit of 4 that activeTab enforces.
     */
    private static final String[] tabKeys = { "tabpageap1", "tabpageap2", "tabpageap3", "tabpageap4" };
    // 需要特殊处理的checkBox字段
    private static List<String> checkboxFields = Lists.newArrayList("isaggr", "preclear");

    /**
     * 保存时从当前model直接复制到任务中的字段
     */
    private static final String[] valueFields =
            { "datamodesrc", "linksrc", "webapi", "query_script", "query_script_tag", "ts_field", "multidssrc",
                    "appsrc", "modelsrc", "bizmodelsrcid", "datamodetar",
                    // 目标
                    "linktar", "data_action", "batch_size", "multids", "importmode", "specialmapping", "startodefault", "apptar", "modeltar", "bizmodeltarid",
                    // 预清理数据
                    "preclear", "clearrange", "clearrangevalue", "otherdim", "default_script", "default_script_tag", "ext_script", "ext_script_tag", "timeout",
                    "batchscpt","batchscpt_size", "defaultmeasure", "defaultmeatext", "isaggr", "groupfield",// 高级
                    // 启动
                    "run_type", "max_threads", "work_area_size", "log_level", "checkpoint", "max_retry_times", "retry_interval", "failed_notice", "success_notice",
                    "schedule" };

    /**
     * 保存时从当前model复制到任务中的子实体字段
     */
    private static final String[] entityFields =
            { "result_fields", "filters", "order_by_fields", "api_param", "api_result", "web_api_depends", "tar_fields", "mapping_entries" };

    /**
     * 按钮单击key（单击事件需要传递回来的参数）
     */
    private static final String[] clickKeys =
            { "filter_column", "filter_value_fixed", "field_name", "field_name_tar", "sort_field", "ts_field", "param_field_name",
                    "tar_column", "src_column", "aggr_fn", "btn_open_default_script", "btn_open_ext_script",
                    "vc_rule", "default_script", "auto_mapping", "schedule", "newbtn_err", "newbtn_ok",
                    "btn_open_query_script", "defaultmeasure", "defaultmeatext", "clearrange", "groupfield" };

    /**
     * Field key of the clear-data application field. Clicking it opens the clear-data page, and it
     * is emptied when the target model, the business model or the import mode changes.
     */
    private static final String OTHERDIM = "otherdim";

    /**
     * Works on a clone of the original entity type. DIMemberMapHelper points three business-model
     * basedata properties at their lookup data, and the clone is then installed through
     * setNewEntityType. A CloneNotSupportedException is rethrown unchecked, which stops the form
     * from opening.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            MainEntityType entityType = (MainEntityType) e.getOriginalEntityType().clone();
            DIMemberMapHelper.get().setBizmodelBasedata(entityType, "bizmodelsrc_basedata");
            DIMemberMapHelper.get().setBizmodelBasedata(entityType, "bizmodeltar_basedata");
            DIMemberMapHelper.get().setExtmodelBasedata(entityType, "extmodeltar_basedata");
            e.setNewEntityType(entityType);
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Runs before the model is shown. It reads the number, actType and id custom parameters and
     * sets button state and the application combos. If a stored task is found, it sets the source
     * and target layout from that record. It then applies defaults and fills field labels from the
     * source and target data models. It ends by clearing the data-changed flag, so that none of
     * these programmatic writes is reported as an unsaved change.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 业务属性 number
        String number = (String) getView().getFormShowParameter().getCustomParam(INPUT_NUM);
        String actType = (String) getView().getFormShowParameter().getCustomParam("actType");
        Object idParam = getView().getFormShowParameter().getCustomParam("id");
        // Hides the toolbar, the edit button and deploy when the form opens in VIEW status. The
        // next call sets base_edit_btn again, so that button's final visibility depends only on
        // whether actType is "edit".
        getView().setVisible(OperationStatus.VIEW != getView().getFormShowParameter().getStatus(), "baritemap", "base_edit_btn", "deploy");
        getView().setVisible("edit".equals(actType), "base_edit_btn");
        // 默认上一步和部署不可用
        getView().setEnable(false, "pre");
        getView().setEnable(false, "deploy");
        // 给当前下标赋值
        getModel().setValue(INPUT_OPT_STEP, 1);
        // 赋值任务编码
        getModel().setValue(INPUT_NUM, number);
        // The clear-range field starts hidden. It is shown again only for data-model targets whose
        // stored preclear flag is set, or when preclear is changed in propertyChanged.
        getView().setVisible(false,"clearrange");//范围清理选择字段
        // 业务应用 ComboItem
        List<ComboItem> items = EPDMETLTaskHelper.initAppComboItem(
                Lists.newArrayList(
                        AppTypeEnum.EMR,
                        AppTypeEnum.CM,
                        AppTypeEnum.RPT,
                        AppTypeEnum.BGMD
                )
        );
        // Both the source and the target application combos get the same list, limited to the four
        // application types passed to initAppComboItem above.
        ComboEdit appSrcControl = this.getControl("appsrc");
        appSrcControl.setComboItems(items);
        ComboEdit appTarControl = this.getControl("apptar");
        appTarControl.setComboItems(items);
        // 判断是修改还是添加，修改的话需要赋予已经设置的值
        QFilter filter;
        // An explicit id parameter wins over the number parameter. When neither matches a record,
        // queryOne returns null and all of the layout logic that follows is skipped.
        if (null != idParam) {
            filter = new QFilter("id", "=", idParam);
        } else {
            filter = new QFilter("number", "=", number);
        }
        // Reads only the columns needed to choose the layout. The status column decides whether
        // deploy is enabled, and tartype, datamodetar, linktar and preclear steer the target
        // branch.
        DynamicObject update = QueryServiceHelper.queryOne("epdm_etl_task",
                "id,number,sourcetype,tartype,status,datamodetar,linktar,preclear", filter.toArray());
        if (null != update) {
            // Deploy becomes available only when the stored status equals ToBeDeployed; any other
            // status keeps it disabled.
            getView().setEnable(ETLStatusEnum.ToBeDeployed.getNumber().equals(update.getString("status")), "deploy");
            getModel().setValue(INPUT_NUM, update.get("number"));
            String sourcetype = update.getString("sourcetype");
            getModel().setValue("sourcetype", sourcetype);
            // 虚拟数据源
            if (DataQueryUtil.isScriptQuery(getModel())) {
                ((Label)getView().getControl("labelap")).setText(
                        ResManager.loadKDString("连接信息", "EtlTaskFormPlugin_31", "epm-epml-formplugin", new Object[0]));
                ((Label)getView().getControl("labelap1")).setText(
                        ResManager.loadKDString("输出结果", "EtlTaskFormPlugin_32", "epm-epml-formplugin", new Object[0]));
            } else if (EPDMETLTaskHelper.isMultiDsSrc(update)) {
                // Multi-data-source source: shows the multi-data-source fields, and the parameter
                // and result grid headers are renamed to dimension code and dimension name.
                EPDMETLTaskHelper.multiDsVisible(getView(), getModel(), true);
                // 来源维度信息表头
                EntryGrid apiParamGrid = getView().getControl("api_param");
                apiParamGrid.setColumnProperty("param_field_name", "header", new LocaleString(
                        ResManager.loadKDString("维度编码", "EtlTaskFormPlugin_26", "epm-epml-formplugin", new Object[0])));
                apiParamGrid.setColumnProperty("param_field_label", "header",
                        new LocaleString(ResManager.loadKDString("维度名称", "EtlTaskFormPlugin_27", "epm-epml-formplugin", new Object[0])));

                //来源字段信息表头
                EntryGrid apiResultGrid = getView().getControl("api_result");
                apiResultGrid.setColumnProperty("result_field_name", "header", new LocaleString(
                        ResManager.loadKDString("维度编码", "EtlTaskFormPlugin_26", "epm-epml-formplugin", new Object[0])));
                apiResultGrid.setColumnProperty("result_field_label", "header",
                        new LocaleString(ResManager.loadKDString("维度名称", "EtlTaskFormPlugin_27", "epm-epml-formplugin", new Object[0])));

                // For a BGMD source, the stored bizmodelsrcid is copied into the basedata field,
                // so the lookup displays the business model already saved with the task.
                if (EPDMETLTaskHelper.isBgmd(getModel(), "appsrc")) {
                    getModel().setValue("bizmodelsrc_basedata", getModel().getValue("bizmodelsrcid"));
                }
            }

            // The target layout has three mutually exclusive branches: a multi-data-source target,
            // an entries target, or a data-model target (the final else).
            if (EPDMETLTaskHelper.isMultiDsTarget(update)) {
                EPDMETLTaskHelper.multiDsVisible(getView(), getModel(), false);
                // 根据应用调整字段名称
                getView().setEnable(false, "linktar", "tar_fields");
                // The target application may still be changed unless the stored task is a BCM
                // extension target. The connection and the target field grid are always locked in
                // this branch.
                getView().setEnable(!EPDMETLTaskHelper.isBcmExtTarget(update), "apptar");
                Label tarLabel = getView().getControl("tarlabel");
                tarLabel.setText(ResManager.loadKDString("维度信息", "EtlTaskFormPlugin_25", "epm-epml-formplugin", new Object[0]));

                // 维度信息表头
                EntryGrid tarGrid = getView().getControl("tar_fields");
                tarGrid.setColumnProperty("field_name_tar", "header", new LocaleString(
                        ResManager.loadKDString("维度编码", "EtlTaskFormPlugin_26", "epm-epml-formplugin", new Object[0])));
                tarGrid.setColumnProperty("field_label_tar", "header",
                        new LocaleString(ResManager.loadKDString("维度名称", "EtlTaskFormPlugin_27", "epm-epml-formplugin", new Object[0])));
                tarGrid.setColumnProperty("data_type_tar", "header",
                        new LocaleString(ResManager.loadKDString("类型", "EtlTaskFormPlugin_28", "epm-epml-formplugin", new Object[0])));

                // Restores the stored business-model id into whichever basedata field matches the
                // target application. BGMD uses the business-model basedata field and BCM uses the
                // extension-model basedata field.
                if (EPDMETLTaskHelper.isBgmd(getModel(), "apptar")) {
                    getModel().setValue("bizmodeltar_basedata", getModel().getValue("bizmodeltarid"));
                } else if (EPDMETLTaskHelper.isBcm(getModel(), "apptar")) {
                    getModel().setValue("extmodeltar_basedata", getModel().getValue("bizmodeltarid"));
                }
                // 度量值信息
                EntryGrid mappingGrid = getView().getControl("mapping_entries");
                mappingGrid.setColumnProperty("tar_column", "header", new LocaleString(
                        ResManager.loadKDString("维度编码", "EtlTaskFormPlugin_26", "epm-epml-formplugin", new Object[0])));
                mappingGrid.setColumnProperty("tar_desc", "header",
                        new LocaleString(ResManager.loadKDString("维度名称", "EtlTaskFormPlugin_27", "epm-epml-formplugin", new Object[0])));
                mappingGrid.setColumnProperty("src_column", "header",
                        new LocaleString(ResManager.loadKDString("源字段(维度)", "EtlTaskFormPlugin_29", "epm-epml-formplugin", new Object[0])));
                mappingGrid.setColumnProperty("src_desc", "header",
                        new LocaleString(ResManager.loadKDString("源字段(维度)描述", "EtlTaskFormPlugin_30", "epm-epml-formplugin", new Object[0])));
            } else if (EPDMETLTaskHelper.isEntriesTarget(update)){
                // Entries target: only the header of the mddimtype column is renamed.
                EntryGrid tarGrid = getView().getControl("tar_fields");
                tarGrid.setColumnProperty("mddimtype", "header", new LocaleString(
                        ResManager.loadKDString("字段标签", "EtlTaskFormPlugin_35", "epm-epml-formplugin", new Object[0])));
            } else {
                // Data-model target: clear-range is visible only if the stored preclear is true.
                // buildTargetWithDataModel then fills the target model, the required flags and the
                // connection.
                getView().setVisible(update.getBoolean("preclear"), "clearrange");
                // 关联数据模型
                String tarType = update.getString("tartype");
                buildTargetWithDataModel(update, tarType);
            }
            // Must run after the target branch has chosen the layout, because the set of visible
            // mddimtype options depends on whether the target is multi-data-source.
            initDimTypeComboValues();

            Tab tab = this.getControl(TAB_ID);
            // Passing curr = 1 opens the first page directly, ignoring the stored step. Because
            // the page is 1, no earlier pages are validated; the wizard is only marked as in
            // progress.
            activeTab(tab, 0, 1);
        }

        // Applies defaults for a stored or a new task. This runs even when no record was found.
        EtlValidityUtil.setDefValue(getModel());
        // 映射字段名称
        DynamicObject srcModel = (DynamicObject) getModel().getValue("datamodesrc");
        // For a source data model, each grid's label column is filled from the model's
        // field-to-label map. The four calls cover result fields, filters, sort fields and mapping
        // sources.
        if (srcModel != null) {
            Map<String, String> labelMapping = DataModelServiceHelper.get().getLabelMappingById(srcModel.getLong("id"));
            DataModelServiceHelper.get().autoFillDataModelLabel(labelMapping, getView(), getModel(), "result_fields", "field_name", "field_label");
            DataModelServiceHelper.get().autoFillDataModelLabel(labelMapping, getView(), getModel(), "filters", "filter_column", "filter_label");
            DataModelServiceHelper.get().autoFillDataModelLabel(labelMapping, getView(), getModel(), "order_by_fields", "sort_field", "sort_field_label");
            DataModelServiceHelper.get().autoFillDataModelLabel(labelMapping, getView(), getModel(), "mapping_entries", "src_column", "src_desc");
        }

        // Does the same for the target data model, covering target fields and the target side of
        // the mapping rows.
        DynamicObject tarModel = (DynamicObject) getModel().getValue("datamodetar");
        if (tarModel != null) {
            Map<String, String> labelMapping = DataModelServiceHelper.get().getLabelMappingById(tarModel.getLong("id"));
            DataModelServiceHelper.get().autoFillDataModelLabel(labelMapping, getView(), getModel(), "tar_fields", "field_name_tar", "field_label_tar");
            DataModelServiceHelper.get().autoFillDataModelLabel(labelMapping, getView(), getModel(), "mapping_entries", "tar_column", "tar_desc");
        }
        EPDMETLTaskHelper.importmodeVisible(getView(), (String) getModel().getValue("apptar"));

        // 切换清理数据配置
        changeClearDataConfig4Bcm();
        //切换导入模式
        dealImportModelChange();

        // 数据初始化完成后，清除数据改变标志
        getModel().setDataChanged(false);

        // Sets the visibility of the auto-fill toolbar from the current source model and
        // connection; propertyChanged repeats this when either of them changes.
        displayAutoFill(getModel().getValue("datamodesrc"), getModel().getValue("linksrc"));
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Every control key used here must exist on the form, because each getControl result is used
     * without a null check. The F7 listeners registered here all lead to beforeF7Select, cell
     * clicks lead to cellClick, and clicks on clickKeys and otherdim lead to click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 步骤点击监听
        Wizard wizard = this.getControl("wizardap");
        wizard.addWizardStepsListener(this);
        // 列表控件单击（过滤条件、返回参数列表、排序字段）
        EntryGrid filters = this.getControl("filters");
        EntryGrid result_fields = this.getControl("result_fields");
        EntryGrid order_by_fields = this.getControl("order_by_fields");
        EntryGrid apiResultFields = this.getView().getControl("api_result");
        filters.addCellClickListener(this);
        result_fields.addCellClickListener(this);
        order_by_fields.addCellClickListener(this);
        apiResultFields.addCellClickListener(this);

        // 右上角按钮单击
        this.addClickListeners(clickKeys);
        // 监听连接表单元格
        BasedataEdit linkSrcF7 = this.getView().getControl("linksrc");
        linkSrcF7.addBeforeF7SelectListener(this);
        BasedataEdit linkTarF7 = this.getView().getControl("linktar");
        linkTarF7.addBeforeF7SelectListener(this);
        // 通知人
        BasedataEdit faiNoticeF7 = this.getView().getControl("failed_notice");
        faiNoticeF7.addBeforeF7SelectListener(this);
        BasedataEdit succNoticeF7 = this.getView().getControl("success_notice");
        succNoticeF7.addBeforeF7SelectListener(this);
        // 关联数据模型
        BasedataEdit dataModeSrcNoticeF7 = this.getView().getControl("datamodesrc");
        dataModeSrcNoticeF7.addBeforeF7SelectListener(this);
        BasedataEdit dataModeTarNoticeF7 = this.getView().getControl("datamodetar");
        dataModeTarNoticeF7.addBeforeF7SelectListener(this);
        // 监听WebAPI依赖实体上输入框的F7选择事件
        BasedataEdit dependsApiF7 = this.getView().getControl("depence_api");
        dependsApiF7.addBeforeF7SelectListener(this);
        // 维度信息多数据源监听
        BasedataEdit multiDsF7 = this.getView().getControl("multids");
        multiDsF7.addBeforeF7SelectListener(this);

        BasedataEdit memberMapF7 = this.getView().getControl("membermap");
        memberMapF7.addBeforeF7SelectListener(this);

        BasedataEdit webApiF7 = this.getView().getControl("webapi");
        webApiF7.addBeforeF7SelectListener(this);

        BasedataEdit modelSrcF7 = this.getView().getControl("modelsrc");
        modelSrcF7.addBeforeF7SelectListener(this);
        BasedataEdit multiDsSrcF7 = this.getView().getControl("multidssrc");
        multiDsSrcF7.addBeforeF7SelectListener(this);
        BasedataEdit modelTarF7 = this.getView().getControl("modeltar");
        modelTarF7.addBeforeF7SelectListener(this);

        // Registers the same F7 handler for the three business-model basedata fields and the
        // filter-variable basedata field; each has its own branch in beforeF7Select.
        EpbsControlUtils.addF7SelectListener(getView(), this, "bizmodelsrc_basedata",
                "bizmodeltar_basedata", "extmodeltar_basedata", "vars_basedata");

        // otherdim is a text field, so a click on it reaches click() as a TextEdit and opens the
        // clear-data page instead of the field selector.
        addClickListeners("otherdim");
    }

    /**
     * Dispatches on the property name. Each branch either adds query filters or custom parameters
     * to the lookup it is about to open, or cancels the lookup with a tip when a required upstream
     * choice is missing.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Connection lookups receive source_app = epm as a custom parameter for the list form they
        // open.
        if ("linksrc".equals(name) || "linktar".equals(name)) {
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("source_app", "epm");
        } else if ("failed_notice".equals(name) || "success_notice".equals(name)) {
            // Notice lookups are limited to records whose data_model.id matches the selected
            // target data model. Without a usable target model, the filter falls back to
            // data_model.id = 0 instead of leaving the list unfiltered.
            ListShowParameter listParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = listParameter.getListFilterParameter();
            DynamicObject obj = (DynamicObject)getModel().getValue("datamodetar");
            if(null != obj && D.l(obj.get("id")) > 0) {
                listFilterParameter.getQFilters()
                        .add(new QFilter("data_model.id", "=", D.l(obj.get("id"))));
            }else{
                listFilterParameter.getQFilters()
                        .add(new QFilter("data_model.id", "=", 0L));
            }
        } else if ("datamodesrc".equals(name)) {
            // Source data models are limited to source_app epm. For a multi-data-source source
            // they are also limited by the application and model chosen in appsrc and modelsrc.
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("source_app", "=", "epm"));
            if(EPDMETLTaskHelper.isMultiDsSrc(getModel())) {
                beforeF7SelectEvent.getCustomQFilters()
                        .add(EPDMETLTaskHelper.getModelQFilter(getModel(),"appsrc", "modelsrc_id"));
            }
        } else if ("datamodetar".equals(name)) {
            dataModelTarF7Select(beforeF7SelectEvent);
        } else if ("multids".equals(name)) {
            // The target multi-data-source list depends on the target connection id. Without a
            // connection, the lookup is cancelled with a tip.
            if (null != getModel().getValue("linktar")) {
                beforeF7SelectEvent.getCustomQFilters()
                        .add(new QFilter("databaselink", "=", getModel().getValue("linktar_id")));
            } else {
                this.getView().showTipNotification(ResManager
                        .loadKDString("请先选择连接配置信息", "EtlTaskFormPlugin_33", "epm-epml-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        } else if ("membermap".equals(name)) {
            memberMapF7Select(beforeF7SelectEvent, name);
        } else if ("webapi".equals(name) || "depence_api".equals(name)) {
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("source_app", "epm");
        } else if ("modelsrc".equals(name) || "modeltar".equals(name)) {
            // Model lookups use the application from appsrc or apptar, or the form's own app id
            // when that field is empty. The context then lists the application types for which
            // models are effective. It is added as a filter and passed serialized to the lookup
            // under f7params.
            ModelF7ParamContext ctx = new ModelF7ParamContext();
            String app = "modelsrc".equals(name)
                    ? D.s(getModel().getValue("appsrc")) : D.s(getModel().getValue("apptar"));
            if (StringUtils.isNotEmpty(app)) {
                ctx.setSrcAppNum(app);
            } else {
                ctx.setSrcAppNum(getView().getFormShowParameter().getAppId());
            }
            ctx.setQueryAppTypes(Stream.of(ModelListHelper.getModelEffectiveApps(ctx.getSrcAppType())).collect(Collectors.toList()));
            beforeF7SelectEvent.addCustomQFilter(ctx.genQFilter());
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("f7params", ObjectSerialUtil.toByteSerialized(ctx));
        } else if ("bizmodelsrc_basedata".equals(name)) {
            // checkModelsrc decides whether a source model is present. Only then is the
            // business-model list filtered by that model's primary key; otherwise no filter is
            // added here.
            if(EPDMETLTaskHelper.checkModelsrc(getView(), beforeF7SelectEvent)) {
                DynamicObject model = (DynamicObject)getModel().getValue("modelsrc");
                beforeF7SelectEvent.addCustomQFilter(new QFilter("model", "=", (Long)model.getPkValue()));
            }
        } else if ("bizmodeltar_basedata".equals(name) || "extmodeltar_basedata".equals(
                name)) {
            // Same rule as the source side, but checked against modeltar. It covers both the
            // target business-model field and the extension-model field.
            if(EPDMETLTaskHelper.checkModelsrc(getView(), beforeF7SelectEvent, "modeltar")) {
                DynamicObject model = (DynamicObject)getModel().getValue("modeltar");
                beforeF7SelectEvent.addCustomQFilter(new QFilter("model", "=", (Long)model.getPkValue()));
            }
        } else if ("multidssrc".equals(name)) {
            // Mirror of the multids branch for the source side: the list is limited by the source
            // connection id and cancelled when no source connection is chosen.
            if (null != getModel().getValue("linksrc")) {
                beforeF7SelectEvent.getCustomQFilters()
                        .add(new QFilter("databaselink", "=", getModel().getValue("linksrc_id")));
            } else {
                this.getView().showTipNotification(ResManager
                        .loadKDString("请先选择连接配置信息", "EtlTaskFormPlugin_33", "epm-epml-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        } else if ("vars_basedata".equals(name)) {
            // Works on the filter row that owns the clicked variable field. If checkFilterByIsVar
            // returns a message, the lookup is cancelled. Otherwise a close callback named
            // vars_basedata sends the selection to closedCallBack.
            int row = DataQueryUtil.getEntryRowIndex(this, name);
            DynamicObject filterRowObj = (DynamicObject)getModel().getEntryRowEntity(DataQueryUtil.getEntryName(name), row);
            Optional<String> result = EPDMETLTaskHelper.checkFilterByIsVar(getView(), filterRowObj);
            if (result.isPresent()) {
                beforeF7SelectEvent.setCancel(true);
            } else {
                ListShowParameter list = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                list.setCloseCallBack(new CloseCallBack(this, name));
            }
        }
    }

    /**
     * Builds the member-map lookup for exactly one selected mapping row; with no row or several
     * rows, only emptyFilter is applied. The source column must be set. A composite source column
     * narrows the list through epdm_disrcrange, the target column narrows it further, and the
     * target model scope is added last. The selection comes back to closedCallBack under the given
     * callback name.
     */
    private void memberMapF7Select(BeforeF7SelectEvent beforeF7SelectEvent, String callBack) {
        ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
        QFilter emptyFilter = new QFilter("1", "=", 0);
        AbstractGrid grid = getView().getControl("mapping_entries");
        int[] rows = grid.getEntryState().getSelectedRows();
        if (rows != null && rows.length == 1) {
            DynamicObject mapping = getModel().getEntryRowEntity("mapping_entries", rows[0]);
            String srcField = mapping.getString("src_column");
            if (StringUtils.isEmpty(srcField)) {
                beforeF7SelectEvent.setCancel(true);
                getView().showTipNotification(ResManager
                        .loadKDString("请选择源字段。", "EtlTaskFormPlugin_34", "epm-epml-formplugin",
                                new Object[0]));
                return;
            }
            // Only a composite source value, one containing a comma, uses the range table. For
            // example, "a,b" matches range rows whose srcfields is "a,b" or "a,b,$metric$". A
            // single source column skips this block entirely.
            if (srcField.contains(",")) {
                QFilter srcRangefilter =
                        new QFilter("srcfields", "in", Lists.newArrayList(srcField, srcField + ",$metric$"));
                // For a multi-data-source source, the range rows are limited to the chosen model,
                // plus the BGMD business model when the source application is BGMD. Otherwise they
                // are limited to the source data model.
                if(EPDMETLTaskHelper.isMultiDsSrc(getView().getModel())) {
                    EPDMETLTaskHelper.checkModelsrc(getView(), beforeF7SelectEvent);
                    srcRangefilter.and("model", "=", IDataModelUtils.getModelValue("modelsrc", getModel(), "id"));
                    if(EPDMETLTaskHelper.isBgmd(getModel(), "appsrc")) {
                        EPDMETLTaskHelper.checkbizmodelsrcBasedata(getView(), beforeF7SelectEvent);
                        srcRangefilter.and("bizmodel", "=", IDataModelUtils.getModelValue("bizmodelsrc_basedata", getModel(), "id"));
                    }
                }else{
                    srcRangefilter.and("srcmodel.id", "=",
                            IDataModelUtils.getModelValue("datamodesrc", getModel(), "id"));
                }
                DynamicObjectCollection memberMapIds = QueryServiceHelper.query("epdm_disrcrange", "membermap.id", srcRangefilter.toArray());
                List<Long> ids = memberMapIds.stream().map(id -> id.getLong("membermap.id")).collect(Collectors.toList());
                // When no member map matches the range, the list gets emptyFilter and the method
                // returns before a close callback is set.
                if (CollectionUtils.isEmpty(ids)) {
                    listFilterParameter.getQFilters().add(emptyFilter);
                    return;
                }
                listFilterParameter.getQFilters().add(new QFilter("id", "in", ids));
            }
            String tarField = mapping.getString("tar_column");
            if (StringUtils.isNotEmpty(tarField)) {
                listFilterParameter.getQFilters().add(new QFilter("tarfields", "=", tarField));
            }

            // The target scope comes from the selected multi data source first. Otherwise it
            // depends on the target kind and application. For a multi-data-source or entries
            // target, EMR needs a positive datamodetar id and CM uses modeltar, and any other
            // application adds no target filter. Every other target kind filters by datamodetar,
            // using 0 when none is set.
            DynamicObject multiDs = (DynamicObject) getModel().getValue("multids");
            if (null != multiDs && D.l(multiDs.get("id")) > 0) {
                listFilterParameter.getQFilters().add(new QFilter("tarmodel.id", "=", multiDs.getLong("id")));
            } else {
                String app = D.s(getModel().getValue("apptar"));
                DynamicObject dataModelTar = (DynamicObject) getModel().getValue("datamodetar");
                long datamodetarId = null != dataModelTar ? D.l(dataModelTar.get("id")) : 0L;
                if (EPDMETLTaskHelper.isMultiDsTarget(getView().getModel()) || EPDMETLTaskHelper.isEntriesTarget(getView().getModel())) {
                    if (AppTypeEnum.EMR.getAppNum()
                            .equals(app) && datamodetarId > 0) {
                        listFilterParameter.getQFilters().add(new QFilter("tarmodel.id", "=", datamodetarId));
                    } else if (AppTypeEnum.CM.getAppNum()
                            .equals(app)) {
                        Object modelTarId = IDataModelUtils.getModelValue("modeltar", getModel(), "id");
                        listFilterParameter.getQFilters().add(new QFilter("model.id", "=", modelTarId));
                    }
                } else {
                    listFilterParameter.getQFilters().add(new QFilter("tarmodel.id", "=", datamodetarId));
                }
            }
            parameter.setCloseCallBack(new CloseCallBack(this, callBack));
        } else {
            listFilterParameter.getQFilters().add(emptyFilter);
        }
    }

    /**
     * A target data model can be chosen only after a target connection. Without one, the field is
     * cleared and the lookup cancelled. Otherwise the allowed types depend on the connection: a
     * ClickHouse link allows data entities or tables, a multi-data-source target uses the model
     * filter, and any other target allows tables only.
     */
    private void dataModelTarF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 选择导出目标数据模型必须先配置导出连接，连接值为ck才能选择数据实体
        DynamicObject linkTar = (DynamicObject) getModel().getValue("linktar");
        if (linkTar == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择连接配置。", "EtlTaskFormPlugin_24",
                    "epm-epml-formplugin", new Object[0]
            ));
            getModel().setValue("datamodetar", null);
            beforeF7SelectEvent.setCancel(true);
            return;
        } else {
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("source_app", "=", "epm"));
        }
        if (EPDMConstant.isClickHouse(linkTar)) {
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("type", "in",
                    new String[] { ResourceTypeEnum.DataEntity.getNumber(), ResourceTypeEnum.DataTable.getNumber() }
            ));
        } else if (EPDMETLTaskHelper.isMultiDsTarget(getModel())) {
            // 关联bcm、bgmp、emr数据模型过滤
            beforeF7SelectEvent.getCustomQFilters().add(EPDMETLTaskHelper.getModelQFilter(getModel(),"apptar", "modeltar_id"));
        } else {
            beforeF7SelectEvent.getCustomQFilters()
                    .add(new QFilter("type", "=", ResourceTypeEnum.DataTable.getNumber()));
        }
    }

    /**
     * Each branch clears the fields whose meaning depends on the changed field, and then rebuilds
     * what can be derived from it. Branches do not fall through; exactly one runs for a given
     * property name.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // A new target data model invalidates the target fields and the pre-clear settings. If a
        // model is set, the target fields are rebuilt from it: by syncing dimensions for a
        // multi-data-source target, or by auto-filling field_name_tar otherwise.
        if ("datamodetar".equals(key)) {
            getModel().deleteEntryData("tar_fields");
            getModel().setValue("preclear", "");
            getModel().setValue("clearrange", "");
            getModel().setValue("clearrangevalue", "");
            getModel().setValue("isaggr", "");
            DynamicObject dataModelTar = (DynamicObject) getModel().getValue("datamodetar");
            if (dataModelTar != null) {
                if (EPDMETLTaskHelper.isMultiDsTarget(getModel())) {
                    EPDMETLTaskHelper.updateBizModelId(getModel(), "datamodetar_id", "bizmodeltarid");
                    EPDMETLTaskHelper.syncDim(getView(), getModel(), false);
                } else {
                    DataQueryUtil.autofill("field_name_tar", getView(), getModel());
                }
            }
            // For an EMR target application, the clear-data application value is removed and the
            // field is shown.
            if(EPDMETLTaskHelper.isEmr(getModel(),"apptar")){
                // EMR目标：清空并显示数据清理应用
                setOtherDimItemStatus(true, true);
            }
        } else if ("datamodesrc".equals(key)) {
            // 返回字段、排序和过滤值都要参照来源
            getModel().deleteEntryData("result_fields");
            getModel().deleteEntryData("filters");
            getModel().deleteEntryData("order_by_fields");
            getModel().deleteEntryData("api_result");
            getModel().setValue("ts_field", "");
            if (EPDMETLTaskHelper.isMultiDsSrc(getModel())) {
                EPDMETLTaskHelper.updateBizModelId(getModel(), "datamodesrc_id", "bizmodelsrcid");
            }
            // Uses the change's new value for the source model together with the current source
            // connection.
            displayAutoFill(e.getChangeSet()[0].getNewValue(), getModel().getValue("linksrc"));
        } else if ("isvar".equals(key) || "filter_compare".equals(key)) {
            // Shared handler for the variable switch and the comparison operator on a filter row.
            // It works on the changed row, taken from the change set's row index.
            ChangeData changeData = e.getChangeSet()[0];
            int idx = changeData.getRowIndex();
            // is var的值可以从ChangeData赋予的新值中获取，也可以从model中获取
            boolean isVar;
            // When the switch itself changed, its new value comes from the change set; when the
            // operator changed, it is read from the same filters row.
            if ("isvar".equals(key)) {
                isVar = D.x(changeData.getNewValue());
            } else  {
                isVar = D.x(((DynamicObject)getModel().getEntryEntity("filters").get(idx)).get("isvar"));
            }
            DynamicObject obj = changeData.getDataEntity();
            // Turning the variable switch off removes the variable text from the row and refreshes
            // the filters grid.
            if (!isVar) {
                EPDMETLTaskHelper.cleanVarString(obj);
                getView().updateView("filters");
            }
            if(!StringUtils.isEmpty(obj.getString("filter_compare"))){
                CompareTypeEnum compareType = CompareTypeEnum.get(obj.getString("filter_compare"));
                // An IS_NULL or IS_NOT_NULL comparison needs no operand, so the variable flag, the
                // fixed value and the variable selection are reset on that row.
                if (compareType == CompareTypeEnum.IS_NULL || compareType == CompareTypeEnum.IS_NOT_NULL) {
                    // 比较符为空值判断时，清空是否变量和值
                    getModel().setValue("isvar", false, idx);
                    getModel().setValue("filter_value_fixed", "", idx);
                    getModel().setValue("vars_basedata", null, idx);
                }
            }
        } else if ("webapi".equals(key)) {
            // webapi需要设置到依赖实体中，依赖时需要先取数再执行
            Object webApi = e.getChangeSet()[0].getNewValue();
            // Choosing a Web API resets the source connection and the dependency list. If the
            // API's group has an isc_data_source with a dblink, that link becomes the source
            // connection.
            getModel().setValue("linksrc", "");
            getModel().deleteEntryData("web_api_depends");
            if (webApi != null) {
                // 从web api 获取到对应的连接
                Object groupId = ((DynamicObject)webApi).get("group.id");
                if (groupId != null) {
                    DynamicObject dbLink = QueryServiceHelper.queryOne("isc_data_source", "dblink.id",
                            new QFilter("id", "=", groupId).toArray()
                    );
                    if (dbLink != null) {
                        getModel().setValue("linksrc", dbLink.getLong("dblink.id"));
                    }
                }
                // 实体新增前置依赖参数
                DynamicObjectCollection apiDepends = getModel().getEntryEntity("web_api_depends");
                DynamicObject newDy = new DynamicObject(apiDepends.getDynamicObjectType());
                newDy.set("depence_api", webApi);
                newDy.set("depence_api_connector", "$src");
                if (apiDepends.isEmpty()) {
                    apiDepends.addNew();
                }
                apiDepends.set(0, newDy);
                getModel().getDataEntity(true).set("web_api_depends", apiDepends);
                getView().updateView("web_api_depends");
            }
        } else if ("linksrc".equals(key)) {
            // 从连接获取自动填充规则
            Object newValue = e.getChangeSet()[0].getNewValue();
            // A new source connection changes auto-fill visibility and clears the source
            // application before the multi-data-source fields are shown or hidden again.
            displayAutoFill(getModel().getValue("datamodesrc"), newValue);
            getModel().setValue("appsrc", "");
            // 刷新来源多数据源相关字段显示
            EPDMETLTaskHelper.multiDsVisible(getView(), getModel(), true);
        } else if ("multids".equals(key)) {
            DynamicObject multiDs = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // initMultiDs clears the target fields first. For a non-null selection it then copies
            // the application, model and business model from the data source record.
            initMultiDs(multiDs);
        } else if ("fixed_value".equals(key)) {
            // Recomputes the mapped type for the row whose fixed value changed.
            EPDMETLTaskHelper.changeMappedType(getView(), getModel(), e.getChangeSet()[0].getRowIndex());
        } else if ("appsrc".equals(key)) {
            // A new source application invalidates the source model selection.
            getModel().setValue("modelsrc", "");
            EPDMETLTaskHelper.multiDsVisible(getView(), getModel(), true);
        } else if ("modelsrc".equals(key)) {
            // A new source model invalidates the API result, the timestamp field, the source data
            // model and the business-model id.
            getModel().deleteEntryData("api_result");
            getModel().setValue("ts_field", "");
            getModel().setValue("datamodesrc", "");
            getModel().setValue("bizmodelsrcid", null);
            EPDMETLTaskHelper.multiDsVisible(getView(), getModel(), true);
        } else if ("linktar".equals(key)) {
            // A new target connection clears the target data source and application before target
            // visibility is recomputed.
            getModel().setValue("multids", "");
            getModel().setValue("apptar", "");
            EPDMETLTaskHelper.multiDsVisible(getView(), getModel(), false);
        } else if ("apptar".equals(key)) {
            // A new target application clears the target model and the default measure fields. It
            // also sets import-mode visibility from the new application code.
            getModel().setValue("modeltar", "");
            getModel().setValue("defaultmeasure", "");
            getModel().setValue("defaultmeatext", "");
            EPDMETLTaskHelper.multiDsVisible(getView(), getModel(), false);
            EPDMETLTaskHelper.importmodeVisible(getView(), (String) e.getChangeSet()[0].getNewValue());
        } else if ("modeltar".equals(key)) {
            // A new target model invalidates the target fields, the target data model, the
            // business-model id and the clear-data application.
            getModel().deleteEntryData("tar_fields");
            getModel().setValue("datamodetar", "");
            getModel().setValue("bizmodeltarid", null);
            getModel().setValue(OTHERDIM, null);
            EPDMETLTaskHelper.multiDsVisible(getView(), getModel(), false);
        } else if ("src_column".equals(key)) {
            // Clears the member map of that row, because member-map choices are filtered by the
            // row's source column. The row's source description is then refreshed.
            getModel().setValue("membermap", "", e.getChangeSet()[0].getRowIndex());
            DataQueryUtil.updateFieldLabelAndType(this, key, "src_desc");
        } else if ("bizmodelsrc_basedata".equals(key)) {
            // Keeps the stored id field in step with the basedata lookup, storing the primary key
            // or null when the lookup is cleared.
            Object newValue = e.getChangeSet()[0].getNewValue();
            getModel().setValue("bizmodelsrcid", null != newValue ? ((DynamicObject)newValue).getPkValue() : null);
        } else if ("bizmodeltar_basedata".equals(key)) {
            // Stores the target business-model id. Only a replacement of an existing value clears
            // the clear-data application and the target fields; a first assignment, with no old
            // value, keeps them.
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldVal = e.getChangeSet()[0].getOldValue();
            getModel().setValue("bizmodeltarid", null != newValue ? ((DynamicObject)newValue).getPkValue() : null);
            // 更新目标业务模型后，清空选择的目标维度和文本字段信息
            if(oldVal != null){
                getModel().setValue(OTHERDIM,null);
                getModel().deleteEntryData("tar_fields");
            }
        } else if ("extmodeltar_basedata".equals(key)) {
            // The extension-model lookup writes into the same bizmodeltarid field as the
            // business-model lookup.
            Object newValue = e.getChangeSet()[0].getNewValue();
            getModel().setValue("bizmodeltarid", null != newValue ? ((DynamicObject)newValue).getPkValue() : null);
        } else if ("importmode".equals(key)) {
            dealImportModelChange();
        } else if (OTHERDIM.equals(key)) {
            // Clearing the clear-data application also clears its range value, so no range is left
            // without an application.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty((String) newValue)) {
                getModel().setValue("clearrangevalue", "");
            }
        } else if ("preclear".equals(key)) {
            // 切换数据范围选择时，重置数据范围及范围 值
            getModel().setValue("clearrange", "");
            // Changing preclear resets the clear range and its value, and then shows the range
            // field only when preclear is on.
            getModel().setValue("clearrangevalue", "");
            getView().setVisible(D.x(getModel().getValue("preclear")),"clearrange");
        } else if ("isaggr".equals(key)) {
            // Toggling aggregation clears the group-by fields chosen for the previous setting.
            getModel().setValue("groupfield", "");
        } else if ("field_name".equals(key)) {
            // Refreshes the label and data type of the edited result, filter or sort row from the
            // source field chosen.
            DataQueryUtil.updateFieldLabelAndType(this, key, "field_label", "data_type");
        } else if ("filter_column".equals(key)) {
            DataQueryUtil.updateFieldLabelAndType(this, key, "filter_label", "filter_type");
        } else if ("sort_field".equals(key)) {
            DataQueryUtil.updateFieldLabelAndType(this, key, "sort_field_label");
        }
    }

    /**
     * Only the REPLACEIMPORT code shows the clear-data application and keeps its value. Any other
     * import mode, including an empty one, hides the field and clears it.
     */
    private void dealImportModelChange() {
        String newValue = (String) getModel().getValue("importmode");
        boolean showOtherDimItem = true;
        //非替换导入，不显示数据清理应用,并清空系统控制的数据清理应用
        if(!ISImpModeEnum.REPLACEIMPORT.getCode().equals(newValue))
            showOtherDimItem = false;
        setOtherDimItemStatus(!showOtherDimItem, showOtherDimItem);
    }

    /**
     * set otherDimItem status
     * @param remove 是否移除系统控制的数据清理应用和数据清理维度值
     * @param visible 是否显示 数据清理应用
     */
    private void setOtherDimItemStatus(boolean remove, boolean visible){
        // When remove is true, the clear-data application value is cleared before the field's
        // visibility is set.
        if(remove){
            getModel().setValue(OTHERDIM, null);
        }
        getView().setVisible(visible,OTHERDIM);
    }

    /**
     * Runs checks before an operation runs. The delete operations are matched by substring or by
     * exact key, and a failed check cancels the operation. A save first resets the trigger
     * parameters, so that the params entry is current when afterDoOperation calls save().
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate)args.getSource()).getOperateKey();
        //删除维度
        if (operateKey.contains("deleteentry_tar_col")) {
            deleteTarColumn(args);
        //删除字段映射
        }else if (operateKey.contains("deleteentry_mapping")) {
            if (!EtlValidityUtil.deleteMappingCheck(this,getView(),getModel())) args.setCancel(true);
        //删除动态参数
        }else if (operateKey.equals("delete_param")) {
            deleteParamCheck(args);
        }else if (operateKey.equals(OPT_SAVE)) {
            DataFlowTriggerUtil.resetParams(this, getModel());
        }
    }

    /**
     * Blocks deletion when any selected parameter row is flagged as a preset parameter. One tip is
     * shown per flagged row, with its param_number filled into the message. The loop stops at the
     * first selected index that lies outside the entry.
     */
    public void deleteParamCheck(BeforeDoOperationEventArgs args){
        //记录删除选择的行号，判断该行参数是否为预置参数，若为预置参数则取消删除。
        EntryGrid entryGrid = this.getControl("params");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("params");
        int size = entryEntity.size();
        for (int selectRow : selectRows) {
            if (selectRow >= size) break;
            //获取行号参数的实体
            DynamicObject dynamicObject = (DynamicObject)entryEntity.get(selectRow);
            //判断是否有预置参数
            if (D.x(dynamicObject.getString("ispresetparam"))) {
                String msg = ResManager.loadKDString("参数%1$s无法删除，请返回“来源”配置页面，关闭相关过滤条件的“动态参数”开关。",
                        "EtlTaskFormPlugin_40", "epm-epml-formplugin", new Object[0]);
                this.getView().showTipNotification(String.format(msg,dynamicObject.getString("param_number")));
                args.setCancel(true);
            }
        }
    }

    /**
     * Cancels the deletion of target columns if any selected row is required. The first required
     * row ends the scan, and a single tip is shown.
     */
    public void deleteTarColumn(BeforeDoOperationEventArgs args) {
        //删除维度时选中的行中包含必填字段，则取消删除。
        EntryGrid entryGrid = this.getControl("tar_fields");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("tar_fields");
        int size = entryEntity.size();
        boolean hasRequired = false;
        for (int selectRow : selectRows) {
            if (selectRow >= size) break;
            //获取行号参数的实体
            DynamicObject dynamicObject = (DynamicObject)entryEntity.get(selectRow);
            //判断是必填
            if (dynamicObject.getBoolean("is_required")) {
                hasRequired = true;
                break;
            }
        }
        if (hasRequired) {
            this.getView().showTipNotification(ResManager.loadKDString("必填字段不允许删除。",
                    "EtlTaskFormPlugin_3", "epm-epml-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * Handles each operation after it has run. A failed result only marks the wizard with error
     * icons and returns without writing a log. On success, the operation key is dispatched, and
     * every key except deploy, including unknown keys, writes an operation log entry that carries
     * the task number.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Tab tab = this.getControl(TAB_ID);
		OperationResult operationResult = args.getOperationResult();
		if (operationResult != null && !operationResult.isSuccess()) {
            showErrorIcon(operationResult);
            return;
        }
        MultiLangEnumBridge
                opDescriotion = new MultiLangEnumBridge("编码：%s", "EtlTaskFormPlugin_4", "epm-epml-formplugin",
                getModel().getValue("number") + ""
        );
        FormOperate formOperate = (FormOperate)args.getSource();
        String tarType = D.s(getModel().getValue("tartype"));
        boolean addLog = true;
        switch (args.getOperateKey()) {
            case OPT_SAVE:
                save();
                break;
            case OPT_PRE:
                // Moves back or forward by one page; activeTab keeps the result between 1 and 4.
                activeTab(tab, -1, 0);//上一步
                break;
            case OPT_NEXT:
                activeTab(tab, 1, 0);//下一步
                break;
            case "auto_fill":
                DataQueryUtil.autofill("field_name", getView(), getModel());
                break;
            case "auto_fill_tar":
                // Target auto-fill depends on the target kind: multi-data-source targets sync
                // dimensions, entries targets sync entry fields, and any other target auto-fills
                // from its data model.
                if(EPDMETLTaskHelper.isMultiDsTarget(getModel())) {
                    EPDMETLTaskHelper.syncDim(getView(), getModel(), false);
                }else if(EPDMETLTaskHelper.isEntriesTarget(getModel())){
                    EPDMETLTaskHelper.syncEntriesFields(getView(), getModel());
                }else {
                    DataQueryUtil.autofill("field_name_tar", getView(), getModel());
                }
                break;
            case "auto_mapping":
                DataQueryUtil.autoMapping(getView(), getModel());
                break;
            case "base_edit":
                // 跳转到基本信息界面
                DataQueryUtil.openBaseInfoForm(this, getModel().getValue("id"), "base_edit");
                break;
            case "deploy":
                // Deploy is excluded from the operation log written at the end of this method.
                addLog = false;
                deploy();
                break;
            case "viewdata":
                EPDMETLTaskHelper.viewData(this, this.getView(), this.getModel());
                break;
            case "delete_depens":
                int deleteRow = this.getModel().getEntryCurrentRowIndex("web_api_depends");
                // Row 0 is the dependency created for the chosen Web API in propertyChanged, so it
                // cannot be deleted; only later rows can.
                if(deleteRow == 0){
                    getView().showTipNotification(ResManager.loadKDString("该依赖无法删除。",
                            "EtlTaskFormPlugin_12", "epm-epml-formplugin", new Object[0]
                    ), 5000);
                    break;
                }
                getModel().deleteEntryRow("web_api_depends", deleteRow);
                break;
            // Rebuilds the API result grid from the chosen Web API's response body definition, one
            // row per response parameter. An empty or missing body leaves the grid empty and still
            // reports success.
            case "sync_api_result":
                // 从webapi的出参中构建api结果表
                DynamicObject webapi = (DynamicObject) getModel().getValue("webapi");
                if (webapi == null) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "请先选择WebAPI。", "EtlTaskFormPlugin_13",
                            "epm-epml-formplugin", new Object[0]
                    ), 5000);
                    break;
                }
                getModel().deleteEntryData("api_result");
                DynamicObjectCollection respBody = (DynamicObjectCollection) webapi.get("web_resp_body");
                if (respBody != null && !respBody.isEmpty()) {
                    for (DynamicObject respRow : respBody) {
                        int row = getModel().createNewEntryRow("api_result");
                        getModel().setValue("result_field_name", respRow.get("resp_b_param_name"), row);
                        getModel().setValue("result_field_label", respRow.get("resp_b_param_desc"), row);
                        getModel().setValue("result_data_type", respRow.get("resp_b_param_type"), row);
                        getModel().setValue("result_is_multiple", respRow.get("resp_b_param_is_array"), row);
                        getModel().setValue("result_is_required", respRow.get("resp_b_param_required"), row);
                    }
                    getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "EtlTaskFormPlugin_36",
                            "epm-epml-formplugin", new Object[0]

                    ));
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "EtlTaskFormPlugin_36",
                            "epm-epml-formplugin", new Object[0]

                    ));
                }
                break;
            case "api_result_json_import":
                // Opens the JSON import form with no parameters. Its result is handled in
                // closedCallBack under the action id api_result_json_import.
                Map<String, Object> params = new HashMap<>();
                FormOpener.showForm(this, "iscx_json_import", ResManager
                        .loadKDString("json导入", "EtlTaskFormPlugin_14", "epm-epml-formplugin", new Object[0]
                        ), params, "api_result_json_import");
                break;
            case "sync_dim_src":
                // Syncs the source dimensions first and then adds the amount dimension through
                // addFmoneyDim.
                EPDMETLTaskHelper.syncDim(getView(), getModel(), true);
                EPDMETLTaskHelper.addFmoneyDim(getView(), getModel());
                break;
            default:
                break;
        }
        if (addLog) {
            this.writeLog(new OpCodeInfo(formOperate.getOperateKey(),formOperate
                    .getOperateName().getLocaleValue_zh_CN()),opDescriotion);
        }
    }

    /**
     * Every item in the result is cast to ValidationErrorInfo. For each error reported on the
     * params entry, the last page is activated and wizard step index 3 is then marked as error,
     * replacing the status that activeTab set.
     */
    private void showErrorIcon(OperationResult operationResult) {
        List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
        for (IOperateInfo errorInfo : errorInfoList) {
            String errorKey = ((ValidationErrorInfo)errorInfo).getEntityKey();
            // 参数分录校验出错时，定位第四个tab页，并显示错误图标
            if ("params".equals(errorKey)) {
                Tab tab = this.getControl(TAB_ID);
                activeTab(tab, 0, 4);
                Wizard wizard = this.getControl("wizardap");
                Map<String, Object> currentStepMap = new HashMap<>(16);
                currentStepMap.put("currentStep", 3);
                currentStepMap.put("currentStatus", "error");
                wizard.setWizardCurrentStep(currentStepMap);
            }
        }
    }

    /**
     * 按钮单击事件
     *
     * @param evt the event object
     */
    @Override
    public void click(EventObject evt) {
        // A text field's click opens the field selector for the clicked entry row, except for
        // otherdim, which opens the clear-data page. A button's click opens the selector for row
        // 0. Results come back through closedCallBack.
        super.click(evt);
        Object src = evt.getSource();
        if (src instanceof TextEdit) {
            TextEdit source = (TextEdit)evt.getSource();
            String fieldKey = source.getFieldKey();
            if(OTHERDIM.equals(fieldKey)){
                EPDMETLTaskHelper.openClearDataPage(this.getView(),this);
            }else {
                int row = DataQueryUtil.getEntryRowIndex(this, fieldKey);
                DataQueryUtil.showFieldSelectForm(this, getModel(), fieldKey, row);
            }
        } else if (src instanceof Button) {
            String fieldKey = ((Button)src).getKey();
            DataQueryUtil.showFieldSelectForm(this, getModel(), fieldKey, 0);
        }
    }

    /**
     * 处理子页面关闭后的回调数据
     *
     * @param event the event object
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Called when a child form closes. The resource selector is handled first, and the return
        // data is then routed by action id. A KDBizException becomes a tip unless its error code
        // is IgnoreCatch, in which case it is rethrown.
        super.closedCallBack(event);
        String action = event.getActionId();
        try {
            FormOpener.closedResourceSelector(this, event);
            Object returnData = event.getReturnData();
            switch (action) {
                case "filters":
                case "result_fields":
                case "tar_fields":
                case "order_by_fields":
                case "mapping_entries":
                    DataQueryUtil.setFields(getModel(), getView(), returnData, action);
                    break;
                case "filter_value_fixed":
                    DataQueryUtil.setFilterFixedValue(getModel(), getView(), returnData);
                    break;
                // Mapped fields come back as a list of maps. If none of them are already mapped,
                // they are applied at once. Otherwise the list is cached as JSON in the page
                // cache, and the user is asked to confirm overwriting the repeated fields;
                // confirmCallBack reads the cache back.
                case "get_fields":
                    if (returnData instanceof List) {
                        List<Map<String, Object>> dataList = (List)returnData;
                        List<String> res = DataQueryUtil.findReMappingList(getModel(), dataList);
                        if (res.isEmpty()) {
                            DataQueryUtil.setMappingFields(this, getModel(), dataList);
                        } else {
                            // 暂存需要映射的字段到 pagecache
                            String callbackId = "get_fields";
                            String json = JSONArray.toJSONString(dataList);
                            getView().getPageCache().put(callbackId, json);
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callbackId, this);
                            String confirmTip = String.format(
                                    ResManager.loadKDString("以下 %s 字段重复映射，确定要覆盖吗？",
                                            "EtlTaskFormPlugin_15", "epm-epml-formplugin", new Object[0]
                                    ),
                                    res);
                            getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                    confirmCallBacks
                            );
                        }
                    }
                    break;
                case "get_aggr_fn":
                    // 接收聚合函数
                    DataQueryUtil.setReturnVariable(event, this.getView(),"mapping_entries","aggr_fn","aggr_fn");
                    break;
                case "get_default_script":
                    // 接收默认赋值规则、默认过滤规则、扩展规则脚本代码
                    setScriptFromEditor(event, "default_script");
                    break;
                case "get_ext_script":
                    setScriptFromEditor(event, "ext_script");
                    break;
                case "get_query_script":
                    setScriptFromEditor(event, "query_script");
                    break;
                case "schedule":
                    // The schedule editor returns a map, and only its cron_expr value is stored.
                    if (returnData != null) {
                        getModel().setValue("schedule", ((Map<String, String>)returnData).get("cron_expr"));
                    }
                    break;
                case "mapping_vc_rule":
                    // 接收系统赋值规则
                    DataQueryUtil.setReturnVariable(event, this.getView(),"mapping_entries","name_number","vc_rule");
                    break;
                case "success_notice":
                case "failed_notice":
                    if (returnData != null) {
                        getModel().setValue(action, ((Map<String, Object>)returnData).get("noticeId"));
                    }
                    break;
                case "api_result_json_import":
                    if (!(returnData instanceof Map)) {
                        break;
                    }
                    // A non-empty jsonTag list replaces all API result rows with one row per JSON
                    // field, including its flags. Enum values are stored as JSON text when they
                    // are present.
                    List<Map<String, Object>> jsonTag = (List<Map<String, Object>>)((Map<String, Object>)returnData).get(
                            "jsonTag");
                    if (jsonTag != null && !jsonTag.isEmpty()) {
                        // 清除定义返回结构实体
                        DynamicObjectCollection apiResultEntry =
                                getModel().getDataEntity(true).getDynamicObjectCollection("api_result");
                        apiResultEntry.clear();
                        for (Map<String, Object> json : jsonTag) {
                            int row = getModel().createNewEntryRow("api_result");
                            getModel().setValue("result_field_name", json.get("field"), row);
                            getModel().setValue("result_field_label", json.get("label"), row);
                            getModel().setValue("result_data_type", json.get("data_type"), row);
                            getModel().setValue("result_is_multiple", D.x(json.get("is_multiple")), row);
                            getModel().setValue("result_is_required", D.x(json.get("is_required")), row);
                            getModel().setValue("result_is_primary_key", D.x(json.get("is_primary_key")), row);
                            getModel().setValue("is_private", D.x(json.get("is_private")), row);
                            Object enumValues = json.get("enum_values");
                            if (enumValues != null) {
                                getModel().setValue("enum_values", Json.toString(enumValues, true), row);
                            }
                        }
                    }
                    break;
                case "returnEnumValues":
                    if (!(returnData instanceof Map)) {
                        break;
                    }
                    // The enum editor echoes back the row_index that cellClick passed in. A
                    // negative index skips the update; the new values are written to that API
                    // result row as JSON text.
                    Object newValues = ((Map<String, Object>)returnData).get("new_values");
                    DynamicObjectCollection apiResult =
                            getModel().getDataEntity(true).getDynamicObjectCollection("api_result");
                    int row_index = D.i(((Map<String, Object>)returnData).get("row_index"));
                    if (row_index >= 0) {
                        DynamicObject row = apiResult.get(row_index);
                        row.set("enum_values", Json.toString(newValues, true));
                        getView().updateView("api_result");
                    }
                    break;
                case "ts_field":
                case "defaultmeasure":
                case "defaultmeatext":
                    // These single-field selectors take the fullnumber of the first selected item;
                    // an empty selection leaves the field unchanged.
                    if (returnData instanceof List) {
                        List<Map<String, Object>> tsFieldList = (List<Map<String, Object>>)returnData;
                        if (!tsFieldList.isEmpty()) {
                            getModel().setValue(action, tsFieldList.get(0).get("fullnumber"));
                        }
                    }
                    break;
                case "membermap":
                    // The first primary key of the selection is written into the first selected
                    // mapping row. Nothing happens when no row is selected or the return data is
                    // null.
                    AbstractGrid grid = getView().getControl("mapping_entries");
                    int[] rows = grid.getEntryState().getSelectedRows();
                    if (rows.length > 0 && returnData != null) {
                        getModel().setValue("membermap",
                                ((ListSelectedRowCollection)returnData).get(0).getPrimaryKeyValue(), rows[0]
                        );
                    }
                    break;
                case "param_field_name":
                    DataQueryUtil.setApiParamValue(getModel(), getView(), returnData);
                    break;
                case "vars_basedata":
                    // The selected variable keys are stored in vars_basedata. Their combined
                    // string from getMultiVarString is written as the fixed value of the filter
                    // row that owns the field.
                    if (returnData instanceof ListSelectedRowCollection) {
                        int idx = DataQueryUtil.getEntryRowIndex(this, action);
                        List<Object> pkList =
                                ((ListSelectedRowCollection)returnData).stream().map(ListSelectedRow::getPrimaryKeyValue)
                                        .collect(Collectors.toList());
                        getModel().setValue("vars_basedata", pkList.toArray());
                        getModel().setValue("filter_value_fixed", EPDMETLTaskHelper.getMultiVarString(pkList), idx);
                    }
                    break;
                case "clearrange":
                    if(returnData != null) {
                        DynamicObjectCollection collection = (DynamicObjectCollection)((JSONObject)returnData).get("collection");
                        EPDMETLTaskHelper.closedCallBackForRangeSelect(getModel(), collection);
                    }
                    break;
                case "clearrange_bgmd":
                case "clearrange_cm":
                    //获取BGMD,CM的分批处理范围选择的结果集
                    EPDMETLTaskHelper.closedCallBackForEbRangeSelect(getView(), (String)returnData);
                    break;
                case "clearrange_emr":
                case "clearrange_emr_olap":
                    if(returnData != null) {
                        //获取emr返回配置值，并设置对应字段，切换对应字段显示信息（包含成员、文本、范围）
                        DynamicObjectCollection collection = (DynamicObjectCollection)((JSONObject)returnData).get("collection");
                        EPDMETLTaskHelper.closedCallBackForEMRRangeSelect(getModel(), collection,action);
                    }
                    break;
                case "groupfield":
                    // Joins the fullnumber of each selected field with commas; for example, two
                    // fields a and b are stored as "a,b".
                    if (returnData instanceof List) {
                        List<Map<String, Object>> fieldList = (List<Map<String, Object>>)returnData;
                        StringJoiner joiner = new StringJoiner(",");
                        fieldList.forEach(field -> joiner.add(D.s(field.get("fullnumber"))));
                        getModel().setValue(action, joiner.toString());
                    }
                    break;
                default:
                    break;
            }
        } catch (KDBizException ex) {
            if (ex.getErrorCode() != null && "IgnoreCatch".equals(ex.getErrorCode().getCode())) {
                throw ex;
            }
            this.getView().showTipNotification(ex.getMessage());
        }
    }

    /**
     * The editor returns remark and script. The remark goes into the field itself and the script
     * into its "_tag" twin, for example default_script and default_script_tag. Both of these names
     * appear in valueFields, so save copies them.
     */
    private void setScriptFromEditor(ClosedCallBackEvent e, String field) {
        Map<String, Object> params = (Map<String, Object>)e.getReturnData();
        if (params != null) {
            getModel().setValue(field, params.get("remark"));
            getModel().setValue(field + "_tag", params.get("script"));
            getView().updateView(field + "_tag");
        }
    }

    /**
     * 切换选项卡
     *
     * @param tab  元数据生成的选项卡(有4页)
     * @param cmp  改变的选项卡(1下一步,-1上一步,0其他按钮事件)
     * @param curr 当前选项卡（包含了按钮事件改变）
     */
    private void activeTab(Tab tab, int cmp, int curr) {
        // Finds the target page and activates it. A positive curr is used as given, so it must lie
        // between 1 and 4 or the tabKeys lookup fails. Otherwise the stored step moves by cmp and
        // is kept between 1 and 4: from 4 with +1 it stays 4, and from 1 with -1 it stays 1.
        int step;
        if (curr > 0) {
            step = curr;
        } else {
            step = (int)getModel().getValue(INPUT_OPT_STEP);
            step += cmp;
            step = Math.max(1, step);
            step = Math.min(4, step);
        }
        int idx = step - 1;
        tab.activeTab(tabKeys[idx]);
        getModel().setValue(INPUT_OPT_STEP, step);
        // The view-data action is offered only on pages 1 and 2, and it is hidden on page 1 for
        // script or SQL queries.
        getView().setVisible(step < 3, "viewdata");
        // 是sql或者脚本查询类型
        if (step == 1 && DataQueryUtil.isScriptQuery(getModel())) {
            getView().setVisible(false, "viewdata");
        }

        // Previous is disabled on the first page and next on the last, which matches the range
        // kept above.
        getView().setEnable(step > 1, "pre");
        getView().setEnable(step < 4, "next");
        if(step == 4) {
            // Reaching the last page resets the trigger parameters, so the parameter grid reflects
            // the current filters.
            DataFlowTriggerUtil.resetParams(this, getModel());
        }

        // Pages 3 and 4 first sync the field mapping with the current source and target fields,
        // and then refresh the visibility of the source default settings.
        if (step > 2) {
            // 同步字段映射
            DataQueryUtil.updateMapping(getView(), getModel());
            EPDMETLTaskHelper.srcDefaultSettingVisible(getView(), getModel());
        }

        Boolean[] stepValidity = { false, false, false, false };
        Wizard wizard = this.getControl("wizardap");
        // From page 2 onward, the earlier pages are validated and any combined message is shown as
        // a tip for three seconds. Page 1 only marks wizard step 0 as in progress.
        if (step > 1) {
            String validityMsg = validityTab(wizard, idx, stepValidity);
            // 给个提示框
            if (!StringUtils.isEmpty(validityMsg)) {
                getView().showTipNotification(validityMsg, 3000);
            }
        } else {
            Map<String, Object> currentStepMap = new HashMap<>(16);
            currentStepMap.put("currentStep", idx);
            currentStepMap.put("currentStatus", "process");
            wizard.setWizardCurrentStep(currentStepMap);
        }
    }

    /**
     * 校验当前步骤之前的各步骤字段
     *
     * @param step 当前步骤下标
     */
    private String validityTab(Wizard wizard, int step, Boolean[] stepValidity) {
        // The step argument is the 0-based index of the current page, so only the pages before it
        // are validated. Moving to page 3, for example, passes 2, checks indexes 0 and 1, and
        // marks each as finish or error; page 3 keeps its previous status. The current step is
        // then set to 2, with status process.
        int idx = step - 1;
        // 设置0-idx项标题状态
        List<StepsOption> stepsOptions = wizard.getStepsOptions();
        int size = stepsOptions.size();
        List<StepsOption> newOptions = new ArrayList<>(size);
        StringBuilder validityMsg = new StringBuilder();
        // 必须要相同的options对象，所以要new一个新的出来，双方的title值不能变，status可以自己设置
        for (int i = 0; i < size; i++) {
            StepsOption opt = new StepsOption();
            // Titles come from getWizTitle by position, which has four entries, so the wizard may
            // have at most four steps.
            opt.setTitle(new LocaleString(getWizTitle()[i]));
            opt.setStatus(stepsOptions.get(i).getStatus());
            if (i <= idx) {
                validityMsg.append(EtlValidityUtil.validityTab(getModel(), i, stepValidity));
                if (stepValidity[i]) {
                    opt.setStatus("finish");
                } else {
                    opt.setStatus("error");
                }
            }
            newOptions.add(opt);
        }
        // The list read from the wizard is emptied before the rebuilt options are applied.
        stepsOptions.clear();
        wizard.setWizardStepsOptions(newOptions);
        Map<String, Object> currentStepMap = new HashMap<>(16);
        currentStepMap.put("currentStep", step);
        currentStepMap.put("currentStatus", "process");
        wizard.setWizardCurrentStep(currentStepMap);
        return validityMsg.toString();
    }

    /**
     * 关闭前清除步骤字段的修改标志
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Clearing the changed flag of optstep alone means that closing after only moving between
        // pages does not ask about unsaved data.
        super.beforeClosed(e);
        // 单据状态修改，该字段也会影响数据修改，修改后会再次提示保存，先删除该干扰数据
        DynamicObject dyo = getModel().getDataEntity();
        DynamicProperty textProp = dyo.getDynamicObjectType().getProperty(INPUT_OPT_STEP);
        dyo.getDataEntityState().setBizChanged(textProp.getOrdinal(), false);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Handles the answers to the two confirmation prompts: closing without checks, and
        // overwriting repeated mapping fields.
        if (StringUtils.equals(DT_CHANGE_CALLBACK_ID, evt.getCallBackId())
                && evt.getResult().equals(MessageBoxResult.Yes)) {
            // 直接关闭，清除数据更改标志，关闭时不检测
            getModel().setDataChanged(false);
            this.getView().close();
        } else if (StringUtils.equals("get_fields", evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            // Reads the field list cached by closedCallBack, skips null elements and applies the
            // mapping. Any failure becomes a KDBizException, and the cache entry is removed in
            // every case once this branch runs.
            String json = this.getView().getPageCache().get("get_fields");
            List<Map<String, Object>> dataList = new ArrayList<>();
            try {
                JSONArray array = JSON.parseArray(json);
                Iterator<Object> itors = array.stream().iterator();
                while (itors.hasNext()) {
                    Object obj = itors.next();
                    if (null != obj) dataList.add((Map<String, Object>)obj);
                }
                DataQueryUtil.setMappingFields(this, getModel(), dataList);
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            } finally {
                this.getView().getPageCache().remove("get_fields");
            }
        }
    }

    @Override
    public void update(StepEvent stepEvent) {
        Tab tab = this.getControl(TAB_ID);
        // The wizard reports a 0-based step; adding 1 turns it into the page number that activeTab
        // expects.
        int value = stepEvent.getValue() + 1;
        activeTab(tab, 0, value);
    }

    /**
     * 校验所有字段是否填写完整
     *
     * @return 是否校验成功
     */
    private boolean validity(StringBuilder validityMsg) {
        // Runs the checks of all four pages, collecting their messages, and resets the trigger
        // parameters right after the last page's check. The target and mapping check runs last.
        // The result is true only when no message text was produced.
        Boolean[] stepValidity = { false, false, false, false };
        // 遍历
        for (int i = 0; i < 4; i++) {
            validityMsg.append(EtlValidityUtil.validityTab(getModel(), i, stepValidity));
            if(i == 3){
                DataFlowTriggerUtil.resetParams(this, getModel());
            }
        }
        validityMsg.append(EtlValidityUtil.validityTarAndMaping(getModel()));
        return StringUtils.isEmpty(validityMsg.toString());
    }

    /**
     * 保存数据
     *
     */
    private void save() {
        // 按编码加载任务
        QFilter filter = new QFilter("number", "=", getModel().getValue("number"));
        // 找出来所有属性
        Map<String, String> propertyToAlias = getLoadProp(MetadataUtil.getAllProperties("epdm_etl_task"));
        // Loads the stored task with every property except those dropped by getLoadProp. A missing
        // task ends in a save-failed error, and nothing is written.
        DynamicObject[] load = BusinessDataServiceHelper.load("epdm_etl_task", String.join(",", propertyToAlias.keySet()),
                filter.toArray()
        );
        DynamicObject update = load.length > 0 ? load[0] : null;
        if (null != update) {
            // 主实体字段转换
            for (String key : valueFields) {
                setDynamicObject(update, key);
            }
            // 子实体字段转换
            for (String key : entityFields) {
                DataQueryUtil.setEntry(getModel(), key, update);
            }
            // 非定时任务情况下去掉调度属性的值
            if ("manual".equals(update.getString("run_type"))) {
                update.set("schedule", "");
            }
            // An id of 0 is used when no target data model is chosen. PRESET_DM_FIX_MAPPING is
            // then looked up with that id.
            Long id = 0L;
            DynamicObject tarDy = (DynamicObject)getModel().getValue("datamodetar");
            if (null != tarDy) {
                id = tarDy.getLong("id");
            }
            // 预制字段处理
            Map<String, Object> presetDmFixmap = (Map<String, Object>) EPDMETLTaskConstant.PRESET_DM_FIX_MAPPING.get(id);
            // A preset target model adds its fixed fields as new target rows and mapping rows.
            // Only fields present in the model's field list are added, and the fixed value comes
            // from the preset map. Some fields are overridden: fcollecttask gets the task number,
            // fbatchno gets "0", fsourcesystem gets the source connection number, and fssid gets
            // the task id for T_BCM_MDDATA. buildTargetWithDataModel strips these rows again when
            // the form loads.
            if (presetDmFixmap != null) {
                DynamicObject dataModel = DataModelServiceHelper.get().queryDataModel(id);
                JSONArray dataModelFields = DataModelServiceHelper.get().getDataModelFields(dataModel);
                Map<String, JSONObject> fieldMap = dataModelFields.stream().collect(
                        Collectors.toMap(o -> ((JSONObject)o).getString("field"), o -> (JSONObject)o));
                DynamicObjectCollection tarFields = update.getDynamicObjectCollection("tar_fields");
                for (Map.Entry<String, Object> datamodetarEntry : presetDmFixmap.entrySet()) {
                    String field = datamodetarEntry.getKey();
                    JSONObject jsonObject = fieldMap.get(field);
                    if(jsonObject != null) {
                        DynamicObject entry = tarFields.addNew();
                        entry.set("field_name_tar", field);
                        entry.set("data_type_tar", jsonObject.get("data_type"));
                        entry.set("field_label_tar", jsonObject.get("label"));
                    }
                }
                DynamicObjectCollection mappingEntries = update.getDynamicObjectCollection("mapping_entries");
                for (Map.Entry<String, Object> datamodetarEntry : presetDmFixmap.entrySet()) {
                    String field = datamodetarEntry.getKey();
                    JSONObject jsonObject = fieldMap.get(field);
                    if(jsonObject != null) {
                        DynamicObject entry = mappingEntries.addNew();
                        entry.set("tar_column", field);
                        entry.set("tar_desc", jsonObject.get("label"));
                        entry.set("fixed_value", datamodetarEntry.getValue());
                        if ("fcollecttask".equalsIgnoreCase(field)) {
                            entry.set("fixed_value", getModel().getValue("number"));
                        }
                        if ("fbatchno".equalsIgnoreCase(field)) {
                            // 批次号默认赋值0
                            entry.set("fixed_value", "0");
                        }
                        if ("fsourcesystem".equalsIgnoreCase(field)) {
                            // 赋值
                            DynamicObject linksrc = (DynamicObject)getModel().getValue("linksrc");
                            if(linksrc != null) {
                                entry.set("fixed_value", linksrc.getString("number"));
                            }
                        }
                        // 同一个来源任务数据更新数据情况
                        if("fssid".equalsIgnoreCase(field) && DataModelPresetEnum.T_BCM_MDDATA.getId().equals(id)) {
                            entry.set("fixed_value", update.getString("id"));
                        }
                    }
                }
            }

            // Validation reads the model, not the record, and its parameter reset must finish
            // before params is copied to the record below.
            StringBuilder validityMsg = new StringBuilder();
            boolean validity = validity(validityMsg);
            // 获取状态
            if (validity) {
                // 设置状态为待部署
                update.set("status", ETLStatusEnum.ToBeDeployed.getNumber());
            } else {
                // 设置状态为草稿
                update.set("status", ETLStatusEnum.Draft.getNumber());
            }
            DataQueryUtil.setEntry(getModel(), "params", update);
            try {
                // The ISC side is disabled before saving, and any exception from that call is
                // ignored, so the save still goes ahead.
                IscxService iscxService = new IscxService();
                iscxService.disableAnyway(update.getLong("id"), 5);
            } catch (Exception ignored) {
            }
            // The legacy BCM clear-data configuration is deleted only after the task has been
            // saved, and the data-changed flag is cleared after that.
            SaveServiceHelper.save(new DynamicObject[] { update });
            // 处理原来 BCM数据清理方式
            delBcmOldClearDataConfig(update.getLong("id"));
            // 数据保存完成，清除数据改变标志
            getModel().setDataChanged(false);
            // 提示保存成功
            if (validity) {
                // Only a valid save enables deploy. An invalid one saves as Draft and lists the
                // validation messages in the tip.
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EtlTaskFormPlugin_16",
                        "epm-epml-formplugin", new Object[0]
                ));
                getView().setEnable(true, "deploy");
            } else {
                // 提示保存成功，状态为草稿，描述原因
                getView().showTipNotification(String.format(ResManager.loadKDString(
                        "保存成功，状态为[草稿]，原因如下：%s", "EtlTaskFormPlugin_17",
                        "epm-epml-formplugin", new Object[0]

                ), validityMsg));
            }
        } else {
            getView().showErrorNotification(
                    ResManager.loadKDString("保存失败。", "EtlTaskFormPlugin_18", "epm-epml-formplugin", new Object[0]
                    ));
        }
    }

    /**
     * 保存致dynamicObject中
     *
     * @param obj dynamicObject
     * @param key 设置的字段
     */
    private void setDynamicObject(DynamicObject obj, String key) {
        // 特殊处理checkBox初始化问题
        if (checkboxFields.contains(key) && StringUtils.isEmpty(D.s(getModel().getValue(key)))) {
            // preclear and isaggr are emptied with "" by propertyChanged, so an empty model value
            // for either is saved as false instead of as that empty value.
            obj.set(key, false);
        } else {
            obj.set(key, getModel().getValue(key));
        }
    }

    /**
     * 获取标题
     *
     * @return 标题
     */
    private String[] getWizTitle() {
        // Wizard titles in page order, translated from the resource keys. validityTab uses them by
        // index.
        return new String[] {
                ResManager.loadKDString("来源", "EtlTaskFormPlugin_19", "epm-epml-formplugin", new Object[0]),
                ResManager.loadKDString("目标", "EtlTaskFormPlugin_20", "epm-epml-formplugin", new Object[0]),
                ResManager.loadKDString("清洗加工", "EtlTaskFormPlugin_21", "epm-epml-formplugin", new Object[0]),
                ResManager.loadKDString("启动方案", "EtlTaskFormPlugin_22", "epm-epml-formplugin", new Object[0]) };
    }

    /**
     * 数据集成实体单元格单击事件，打开对应的枚举值编辑表单
     *
     * @param cellClickEvent 单击事件
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Only the enum_values column reacts, and only for rows of type ENUM. The editor receives
        // the old values, the row index and the read-only flag, and it returns its result under
        // returnEnumValues.
        String fieldKey = cellClickEvent.getFieldKey();
        // 单击枚举列
        if ("enum_values".equals(fieldKey)) {
            int clickEventRow = cellClickEvent.getRow();
            DynamicObject row = (DynamicObject)getModel().getDataEntity(true).getDynamicObjectCollection("api_result")
                    .get(clickEventRow);
            // 必须是枚举类型才能修改枚举值信息
            if (!"ENUM".equals(D.s(row.get("result_data_type")))) {
                getView().showTipNotification(ResManager.loadKDString(
                        "当前配置行非枚举类型，不允许编辑枚举详情。",
                        "EtlTaskFormPlugin_23", "epm-epml-formplugin", new Object[0]
                ));
                return;
            }
            String enumValues = row.getString("enum_values");
            Map<String, Object> params = new HashMap<>();
            params.put("old_values", enumValues);
            params.put("row_index", clickEventRow);
            // 传递只读状态
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            params.put("dm_readOnly", customParams.get("dm_readOnly"));
            FormOpener.showForm(this, "iscx_dm_enum_editor", null, params, "returnEnumValues");
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    // 获取模型ID
    public long getModelId() {
        // 单据中是否有模型ID字段
        boolean exist = getView().getModel().getDataEntity().getDataEntityType().getProperties().containsKey("model");
        // Returns 0 when the entity has no model property or when that property is empty.
        DynamicObject model = exist ? (DynamicObject)getView().getModel().getValue("model") : null;
        if (model == null) {
            return 0L;
        }
        return model.getLong("id");
    }

    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    public void writeLog(IOperationTypeInfo opName, MultiLangEnumBridge opDescriotion) {
        // Writes the operation log with the form's app id, the entity name and the model id from
        // getModelId.
        OperationLogUtil.writeLog(getBizAppId(), getModel().getDataEntityType().getName(), opName, opDescriotion,
                getModelId()
        );
    }

    public Map<String, String> getLoadProp(Map<String, String> propertyToAlias) {
        // Removes these five property paths from the map before the load in save. The same map is
        // changed and returned.
        propertyToAlias.remove("mapping_entries.vc_rule_hidden_id");
        propertyToAlias.remove("web_api_depends.depence_api_id");
        propertyToAlias.remove("mapping_entries.membermap_id");
        propertyToAlias.remove("filters.var_basedata_id");
        propertyToAlias.remove("params.param_var_basedata_id");
        return propertyToAlias;
    }

    /**
     * For a task whose target type maps to a preset data model, that model is locked in and is
     * filled in only when the task has none. The preset fixed rows that save adds are removed from
     * the grids. Each remaining target field gets is_required from the model's field list, where a
     * missing flag counts as false. Candidate-key cells are locked when fixKey says so. A task
     * with no target connection gets the local connection.
     */
    private void buildTargetWithDataModel(DynamicObject etlTask, String tarType) {
        // 关联数据模型
        Long targetModelId = ETLTargetTypeEnum.getDataModelId(tarType);
        if (targetModelId > 0L) {
            getView().setEnable(false, "datamodetar");
            if (etlTask.getLong("datamodetar") == 0L) {
                getModel().setValue("datamodetar", targetModelId);
            }
        }

        DynamicObject datamodetar = (DynamicObject)getModel().getValue("datamodetar");
        if (datamodetar != null) {
            DynamicObjectCollection tarFields = (DynamicObjectCollection)getModel().getEntryEntity("tar_fields");
            // 预制字段处理, 删除预置字段逻辑
            Map<String, Object> dixMap =
                    (Map<String, Object>) EPDMETLTaskConstant.PRESET_DM_FIX_MAPPING.get(datamodetar.getLong("id"));
            if (dixMap != null) {
                DynamicObjectCollection mappingEntries = getModel().getEntryEntity("mapping_entries");
                if (mappingEntries != null) {
                    // Removes the preset rows, matched by column name, so save can add them again
                    // without duplicating them.
                    mappingEntries.removeIf(o2 -> dixMap.containsKey(o2.getString("tar_column")));
                }
                if (tarFields != null) {
                    tarFields.removeIf(o2 -> dixMap.containsKey(o2.getString("field_name_tar")));
                }
            }

            if (tarFields != null) {
                JSONArray fields = DataModelServiceHelper.get().getDataModelFields(datamodetar.getPkValue());
                Map<String, Object> fieldMap = new HashMap<>();
                for (Object object : fields) {
                    JSONObject o = (JSONObject)object;
                    fieldMap.put(o.getString("field"), o.get("is_required") == null ? false : o.get("is_required"));
                }
                for (DynamicObject tarField : tarFields) {
                    Object isRequired = fieldMap.get(tarField.getString("field_name_tar"));
                    if (isRequired != null) {
                        tarField.set("is_required", isRequired);
                    }
                }
                boolean flag = DataQueryUtil.fixKey(IDataModelUtils.getDynamicObjectId("datamodetar", getModel()), null);
                if (flag) {
                    for (int i = 0; i < tarFields.size(); i++) {
                        getView().setEnable(false, i, "tar_fields", "is_candidate_key");
                    }
                }
            }
        }

        if (etlTask.getLong("linktar") == 0L) {
            // 关联数据模型，连接设置为本地连接
            getModel().setValue("linktar", EPDMETLTaskHelper.getSelfDbLink().getLong("id"));
        }
    }

    /**
     * The target fields are cleared even when the selection is null. For a data source, the full
     * record is loaded to copy its application, model and business model, and dimensions are then
     * synced.
     */
    private void initMultiDs(DynamicObject multiDs){
        getModel().deleteEntryData("tar_fields");
        if (null == multiDs) return;

        DynamicObject multiDsFull = BusinessDataServiceHelper.loadSingle(multiDs.getLong("id"), EpdmDsMultiEnum.id.ID());
        // 根据多数据源赋值应用、模型和业务模型
        getModel().setValue("apptar", multiDsFull.getString("app"));
        getModel().setValue("modeltar", multiDsFull.getDynamicObject("model"));
        getModel().setValue("bizmodeltarid", multiDsFull.getLong("bizmodelid"));
        EPDMETLTaskHelper.syncDim(getView(), getModel(), false);
    }

    /**
     * 部署
     */
    private void deploy() {
        // Deploy runs the full validation first and shows any messages as a failure. On success it
        // runs the deployOnEdit operation for the current task id, and it does nothing when the id
        // is null. Any exception is logged and shown as a failure.
        try {
            StringBuilder validityMsg = new StringBuilder();
            boolean validity = validity(validityMsg);
            if (!validity) {
                getView().showErrorNotification(
                        ResManager.loadKDString("部署失败：%s",
                                "EtlTaskFormPlugin_6", "epm-epml-formplugin", new Object[] { validityMsg.toString() }
                        ));
            } else {
                Object id = getModel().getValue("id");
                if(id != null) {
                    OperationAgs operationAgs = new OperationAgs();
                    operationAgs.setObjIds(Collections.singletonList(id));
                    operationAgs.setFormView(this.getView());
                    EtlTaskOpFactory.getEtlTaskOperation("deployOnEdit").execute(operationAgs);
                    getModel().setDataChanged(false);
                }
            }
        } catch (Exception e) {
            log.error("deploy fail:", e);
            getView().showErrorNotification(
                    ResManager.loadKDString("部署失败：%s",
                            "EtlTaskFormPlugin_6", "epm-epml-formplugin", new Object[] { e.getMessage() }
                    ));
        }
    }

    /**
     * 是否显示自动填充
     */
    private void displayAutoFill(Object datamodesrc, Object linksrc) {
        // The auto-fill toolbar is hidden when isNotCKAndIsEntity returns true for the source
        // model and connection.
        getView().setVisible(!DataQueryUtil.isNotCKAndIsEntity(datamodesrc, linksrc), "advconbaritemap");

    }

    /**
     * init dimType combo values (dimType corresponds to the dimType of EpdmDsMulti)
     */
    public void initDimTypeComboValues(){
        // Options with the values "1", "2" and "3" are visible only for a multi-data-source
        // target, and all other values only for any other target. For example, a data-model target
        // hides those three options and shows the rest.
        boolean isMultiDsTarget = EPDMETLTaskHelper.isMultiDsTarget(getModel());
        List<String> multiDsDimTypes = Lists.newArrayList("1","2","3");
        ComboEdit dimTypeField = this.getControl("mddimtype");
        List<ValueMapItem> oldComboItems = ((ComboProp) dimTypeField.getProperty()).getComboItems();

        List<ComboItem> comboItems = new ArrayList<>(oldComboItems.size());
        for (ValueMapItem m : oldComboItems) {
            boolean visible = multiDsDimTypes.contains(m.getValue()) ? isMultiDsTarget : !isMultiDsTarget;
            comboItems.add(new ComboItem(null, m.getName(), m.getValue(),visible));
        }

        dimTypeField.setComboItems(comboItems);
    }

    // 删除原来bcm保存到epdm，历史数据清理配置
    private void delBcmOldClearDataConfig(Long id) {
        // Legacy clear-data rows are keyed by collecttask, which equals the task id. They are
        // deleted only when the target application is BCM.
        if(EPDMETLTaskHelper.isBcm(getModel(),"apptar")){
            QFilter qf = new QFilter("collecttask","=",id);
            DeleteServiceHelper.delete("epdm_cleardataconfig",new QFilter[] {qf});
        }
    }

    private Long getTarModelId() {
        DynamicObject modelObj = (DynamicObject)getModel().getValue("modeltar");
        // Returns 0 when no target model is chosen; changeClearDataConfig4Bcm then passes that 0
        // to the CM service calls.
        Long modelId = modelObj == null ? 0L :modelObj.getLong("id");
        return modelId;
    }

    // 切换bcm历史清理方式
    private void changeClearDataConfig4Bcm() {
        // 如果是BCM，处理
        if(EPDMETLTaskHelper.isBcm(getModel(),"apptar")){
            // For a BCM target with a saved task id, the legacy clear-data rows are turned into
            // range items and handed to the same handler that the BGMD and CM range selectors use.
            // With no legacy rows, the method ends without changing anything.
            Long pkId = (Long)((BaseShowParameter)getView().getFormShowParameter()).getPkId();
            if(pkId != null){
                QFilter qf = new QFilter("collecttask","=",pkId);
                DynamicObject[] configs = BusinessDataServiceHelper.load("epdm_cleardataconfig","dimmemberid,dimtype,membernumber,scope,scopetype",
                        new QFilter[] {qf});
                // 旧bcm没有配置，结束处理
                if(configs.length == 0) {
                    return;
                }
                LinkedHashMap<String,Item> dimList = new LinkedHashMap<>();
                // 获取最新的目标
                DynamicObjectCollection tarFieldEntry = getModel().getEntryEntity("tar_fields");
                // Collects the target fields whose mddimtype is "1" as candidate dimensions.
                // Dimensions found in the legacy rows are removed below, so only those not covered
                // by the rows remain.
                if(!tarFieldEntry.isEmpty()){
                    for (DynamicObject row : tarFieldEntry) {
                        String fieldNumber = row.getString("field_name_tar");
                        String fieldName = row.getString("field_label_tar");
                        if ("1".equals(row.getString("mddimtype"))){
                            dimList.put(fieldNumber,new BcmDimension(fieldNumber,fieldName,false));
                        }
                    }
                }
                Map<String, Map<Long, MemberRange>> memberIds = new HashMap<>(16);
                // Groups the legacy rows by dimension and then by member id, keeping the member
                // number, the scope and the scope type of each row.
                for (DynamicObject dynamicObject : configs) {
                    MemberRange memberRange = new MemberRange();
                    memberRange.setMemberNumber(dynamicObject.getString("membernumber"));
                    memberRange.setScope(dynamicObject.getInt("scope"));
                    memberRange.setMember(dynamicObject.getBoolean("scopetype"));

                    String dimNumber = dynamicObject.getString("dimtype");
                    Long memberId = dynamicObject.getLong("dimmemberid");
                    memberRange.setMemberId(memberId);
                    memberIds.computeIfAbsent(dimNumber, k -> new HashMap<>(16))
                            .put(memberId,memberRange);
                    // 移掉仍然存在的维度
                    dimList.remove(dimNumber);
                }
                Long modelId = getTarModelId();
                // 删除的维度看下名称
                EpbsOperationResult<Map<Long, Map<String, Object>>> dimNumNameInfo =
                        AppBizServiceHelper.proxy(AppTypeEnum.CM).getAllDimenNumberByModel(modelId, 0L);
                Map<Long, Map<String, Object>> allDimBcm = dimNumNameInfo.getData();
                Map<String, String> dimNumberNameMap = new HashMap<>(16);
                if(allDimBcm != null) {
                    // Maps each dimension number to its name from the CM service, so that the
                    // items for dimensions kept from the legacy rows carry a name.
                    allDimBcm.values().forEach(dimMap -> dimNumberNameMap.put((String) dimMap.get("number"), (String) dimMap.get("name")));
                }
                List<Item> itemList = new ArrayList<>(memberIds.size());
                memberIds.forEach((dimNumber, memberMap) -> {
                    String dimName = dimNumberNameMap.get(dimNumber);
                    BcmDimension dimension = new BcmDimension(dimNumber, dimName, false);
                    itemList.add(dimension);
                    // Members are looked up by id with the flag set to true first. Ids that stay
                    // unresolved are looked up again with the flag set to false, and those are
                    // then marked as non-members. A dimension with no resolved member gets no
                    // value list.
                    EpbsOperationResult<Map<Long, Map<String, Object>>> result = AppBizServiceHelper.proxy(AppTypeEnum.CM).findMembersById(modelId, 0L, dimNumber, true, memberMap.keySet());
                    Map<Long, Map<String, Object>> memberInfoMap = result.getData();
                    List<Range> memberList = new ArrayList<>(memberMap.size());
                    if (memberInfoMap != null) {
                        for (Map.Entry<Long, Map<String, Object>> entry : memberInfoMap.entrySet()) {
                            MemberRange member = memberMap.remove(entry.getKey());
                            if (member != null && entry.getValue() != null) {
                                member.setMemberName((String) entry.getValue().get("name"));
                                memberList.add(member);
                            }
                        }
                    }
                    // 前面没找到的按照另一种类型找下
                    if (!memberMap.isEmpty()) {
                        result = AppBizServiceHelper.proxy(AppTypeEnum.CM).findMembersById(modelId, 0L, dimNumber, false, memberMap.keySet());
                        memberInfoMap = result.getData();
                        if (memberInfoMap != null) {
                            for (Map.Entry<Long, Map<String, Object>> entry : memberInfoMap.entrySet()) {
                                MemberRange member = memberMap.remove(entry.getKey());
                                if (member != null && entry.getValue() != null) {
                                    member.setMemberName((String) entry.getValue().get("name"));
                                    member.setMember(false);
                                    memberList.add(member);
                                }
                            }
                        }
                    }
                    if (!memberList.isEmpty()) {
                        dimension.setValList(memberList);
                    }
                });
                // Legacy dimensions come first and the remaining target dimensions after them. The
                // list is serialized to JSON in the form that closedCallBackForEbRangeSelect
                // expects.
                itemList.addAll(dimList.values());
                EPDMETLTaskHelper.closedCallBackForEbRangeSelect(getView(),
                        ObjectSerialUtil.toJson4Nested(itemList, List.class, Item.class));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
}
