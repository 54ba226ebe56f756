/*
 * Runs the integrated-modeling designer form. It acts as the bridge between a front-end custom
 * control ("customcontrolap") and the server-side helpers. Toolbar clicks either push commands to
 * the front end through SendToVue or open child forms. Events coming back from the front end
 * arrive in customEvent, which parses their JSON payloads and calls IntegratedModeHelper to query,
 * save, preview, edit variables, edit calculated fields or pick members. Each child form reports
 * back through closedCallBack, matched on the action id given when it was opened. All of these
 * methods read the "datamodel" custom parameter of the form's show parameter. Deploy either binds
 * the model to the EMR model system or rebuilds the main model's fields and opens DDL execution.
 */
package kd.epm.epdm.formplugin.integratedmode;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.rules.models.PluginCallbackEvent;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.integratedmode.EmrIntegratedModelHelper;
import kd.epm.epdm.business.integratedmode.IntegratedModeConverter;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.epm.epdm.common.constant.IntegratedModeConstants;
import kd.epm.epdm.common.enums.form.EpdmAnalysisFuncEnum;
import kd.epm.epdm.common.integratedmode.CalcField;
import kd.epm.epdm.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epdm.common.integratedmode.EpdmPluginCallbackEvent;
import kd.epm.epdm.common.integratedmode.FlowEdge;
import kd.epm.epdm.common.integratedmode.FlowNodeSerialize;
import kd.epm.epdm.common.integratedmode.IMColumn;
import kd.epm.epdm.common.integratedmode.StorageSchemeConfigStatusEnum;
import kd.epm.epdm.common.integratedmode.TableField;
import kd.epm.epdm.common.integratedmode.UiData;
import kd.epm.epdm.formplugin.quota.IDimMemberF7Handler;

/**
 * 集成建模设计器主方案配置插件
 *
 */
public class IntegratedModeDesignPlugin extends AbstractFormPlugin implements AfterF7SelectListener, IDimMemberF7Handler {
    private final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(IntegratedModeDesignPlugin.class);

    /**
     * Hands this plugin to the IDimMemberF7Handler interface, which supplies the openMemberF7 and
     * initMemberF7AdaptPage calls used below.
     */
    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Item clicks on "flexpanelap" and clicks on the listed keys are all routed to click
        // below, which branches on the control key.
        this.addItemClickListeners("flexpanelap");
        this.addClickListeners("save", "preview", "close", "deploy", "basic_info", "storage_scheme", "variable_config");

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Hides "labelap" on a new form and prepares the member F7 page for the EMR app; the
        // memberf7_callback branch of closedCallBack repeats this preparation after each
        // selection.
        this.getView().setVisible(false, new String[]{"labelap"});
        initMemberF7AdaptPage(AppTypeEnum.EMR.getAppNum());
    }

    @Override
    public void customEvent(final CustomEventArgs evt) {
        // The event name selects the branch. The args are parsed as a JSON object before any
        // branch runs, so branches that read from obj expect object-shaped args.
        String key = evt.getEventName();
        String args = evt.getEventArgs();
        JSONObject obj = JSONObject.parseObject(args);
        if (IntegratedModeConstants.RequestType.EVENT_QUERY_TABLE_INFO.name().equals(key)) {
            // 获取数库中的表及表信息
            IntegratedModeHelper.queryTableInfo(this.getView(), obj);
        } else if (IntegratedModeConstants.RequestType.EVENT_SAVE.name().equals(key)) {
            // 保存集成建模信息
            UiData data = JSONUtils.parse(obj.getString("data"), UiData.class);
            // If the "data" field cannot be parsed into UiData, the method stops quietly: nothing
            // is saved and no notification appears.
            if (Objects.isNull(data)) {
                return;
            }
            // The text handed to saveConfig is UiData re-serialized by JSONUtils, not the raw
            // string the front end sent.
            IntegratedModeHelper.saveConfig(this.getView(), JSONUtils.toString(data));
            // The success message is shown only after saveConfig has returned.
            this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "OperationMsgUtil_7",
                    "epm-epbs-common", new Object[0]));
        } else if (IntegratedModeConstants.RequestType.EVENT_PREVIEW_MODEL.name().equals(key)) {
            // 调用预览
            UiData data = JSONUtils.parse(obj.getString("data"), UiData.class);
            // The preview result is sent back under EVENT_PREVIEW_MODEL whether or not the
            // response reports success; the front end reads it from the custom control.
            EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> query = IntegratedModeHelper.query(data, null, 100, 1);
            SendToVue(new EpdmPluginCallbackEvent(IntegratedModeConstants.RequestType.EVENT_PREVIEW_MODEL.name(), query));
        } else if (IntegratedModeConstants.RequestType.EVENT_INIT.name().equals(key)) {
            // 调用拓扑数据初始化
            SendToVue(new EpdmPluginCallbackEvent(IntegratedModeConstants.RequestType.EVENT_INIT.name(), IntegratedModeConstants.RequestType.EVENT_INIT.name()));
        } else if (IntegratedModeConstants.ResponseType.DATA_INIT.name().equals(key)) {
            // 初始化
            IntegratedModeHelper.initialize(this.getView());
        } else if (IntegratedModeConstants.RequestType.EVENT_TREE_INIT.name().equals(key)) {
            // 拓扑节点左侧树结构初始化
            IntegratedModeHelper.treeInit(this.getView());
        } else if (IntegratedModeConstants.RequestType.EVENT_DEPLOY.name().equals(key)) {
            // 部署
            UiData data = JSONUtils.parse(JSONUtils.toString(obj), UiData.class);
            // Unlike the save branch, deploy parses the whole event object as UiData rather than
            // its "data" field.
            if (data == null) {
                return;
            }
            this.deploy(data);
        } else if (IntegratedModeConstants.RequestType.EVENT_GET_VARIABLES.name().equals(key)) {
            //取变量
            IntegratedModeHelper.updateVariables(this.getView(), this.getView().getFormShowParameter().getCustomParam("datamodel") + "",
                    IntegratedModeConstants.RequestType.EVENT_GET_VARIABLES.name());
        } else if (IntegratedModeConstants.RequestType.EVENT_CALC_FIELD.name().equals(key)) {
            //计算字段
            JSONObject newValue = obj.getJSONObject("data");
            // The calculated-field payload nests three JSON strings under obj.data: "data" (the
            // whole model), "node" and "calcField". Each is parsed separately, and calcField may
            // be absent.
            UiData data = JSONUtils.parse(newValue.getString("data"), UiData.class);
            FlowNodeSerialize node = JSONUtils.parse(newValue.getString("node"), FlowNodeSerialize.class);
            CalcField calcField = JSONUtils.parse(newValue.getString("calcField"), CalcField.class);
            if (data == null || node == null) {
                return;
            }
            // getFields collects the fields that the flow graph makes available to this node, then
            // the filter compares each field's source table with the node's alias number.
            List<TableField> fs = IntegratedModeHelper.getFields(node, data.getFlowNodes(), data.getFlowEdges())
                    .stream().filter(x -> x.getFromTable() != node.getAliasNumber())
                    .collect(Collectors.toList());
            JSONObject params = new JSONObject();
            List<JSONObject> fields = new ArrayList<>(0);
            // Each field is reshaped into the keys the analysis-function form reads: field, label,
            // data_type, id and is_required, with is_primary_key always false.
            for (TableField f : fs) {
                JSONObject field = new JSONObject();
                field.put("is_primary_key", false);
                field.put("field", f.getNumber());
                field.put("is_required", f.getRequired());
                field.put("data_type", f.getDataType());
                field.put("id", f.getId());
                field.put("label", f.getName());
                fields.add(field);
            }
            params.put("fields", fields);
            // field starts empty; it and the other keys are prefilled only when an existing
            // calculated field with a non-empty script came with the event.
            params.put("field", "");
            if (calcField != null && StringUtils.isNotEmpty(calcField.getScript())) {
                params.put(EpdmAnalysisFuncEnum.field.s(), calcField.getNumber());
                params.put(EpdmAnalysisFuncEnum.script.s(), calcField.getScript());
                params.put(EpdmAnalysisFuncEnum.returntype.s(), calcField.getDataType());
                params.put(IntegratedModeCalcFieldPlugin.fieldname, calcField.getName());
            }
            // The event name is used as the action id, so closing this form lands in the
            // EVENT_CALC_FIELD branch of closedCallBack.
            FormOpener.showForm(this, "epdm_analysis_func_undm", "", params, key);

        } else if (IntegratedModeConstants.RequestType.EVENT_F7.name().equals(key)) {
            // 弹出层级维度成员F7
            JSONObject data = obj.getJSONObject("data");
            String dimNumber = data.getString("dimNumber");
            String nodeId = data.getString("nodeId");
            Long modelId = IDUtils.toLong(data.getString("modelId"));
            if (modelId == 0L) return;
            // The F7 key joins nodeId and dimNumber with an underscore, e.g. nodeId "n1" and
            // dimNumber "Entity" give "n1_Entity". A modelId of 0 returns earlier without opening
            // the selector.
            this.openMemberF7(String.join("_", nodeId, dimNumber), AppTypeEnum.EMR.getAppNum(), modelId, null, dimNumber, false, true);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent event) {

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Each key either sends a command to the front end, which may answer through customEvent,
        // or opens a child form whose close is handled in closedCallBack.
        String itemKey = ((Control) evt.getSource()).getKey();
        if ("save".equals(itemKey)) {
            // 保存
            Long dataModelId = (Long) this.getView().getFormShowParameter().getCustomParam("datamodel");
            if (IntegratedModeHelper.isDDL(dataModelId)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("模型已部署，不允许修改模型。",
                                "IntegratedModeDesignPlugin_6", "epm-epml-formplugin", new Object[0])
                );
                return;
            }
            // The save request carries no payload; the model to store is read later in
            // customEvent's EVENT_SAVE branch.
            SendToVue(new EpdmPluginCallbackEvent(IntegratedModeConstants.ResponseType.DATA_SAVE.name(), null));
        } else if ("preview".equals(itemKey)) {
            // 预览
            SendToVue(new EpdmPluginCallbackEvent(IntegratedModeConstants.ResponseType.DATA_PREVIEW_MODEL.name(), null));
        } else if ("close".equals(itemKey)) {
            // 关闭
            Map<String, Object> returnData = new HashMap<>(16);
            // The parent form receives {"msg": "success"} before this view closes.
            returnData.put("msg", "success");
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else if ("deploy".equals(itemKey)) {
            // 部署
            Long dataModelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "0").toString());
            // Sends the stored model to the front end under DATA_DEPLOY. deploy() later requires
            // the model it receives to equal the stored one as JSON.
            UiData data = IntegratedModeHelper.getUiData(dataModelId);
            if (data == null) {
                return;
            }
            SendToVue(new EpdmPluginCallbackEvent(IntegratedModeConstants.ResponseType.DATA_DEPLOY.name(), data));
        } else if ("basic_info".equals(itemKey)) {
            // 基础信息
            Long dataModelId = (Long) this.getView().getFormShowParameter().getCustomParam("datamodel");
            if (IntegratedModeHelper.isDDL(dataModelId)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("模型已部署，不允许修改模型。",
                                "IntegratedModeDesignPlugin_6", "epm-epml-formplugin", new Object[0])
                );
                return;
            }
            IntegratedModeHelper.editBasicInfoForm(this, this.getView().getFormShowParameter().getCustomParams());
        } else if ("storage_scheme".equals(itemKey)) {
            // 物化转存方案配置
            Long dataModelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "0").toString());
            UiData dataInDB = IntegratedModeHelper.getUiData(dataModelId);
            // A storage scheme needs at least two flow nodes. A missing or empty stored model
            // shows message _9, and exactly one node shows _10.
            if (dataInDB == null || dataInDB.getFlowNodes().isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("模型为空，不能配置物化方案。",
                        "IntegratedModeDesignPlugin_9", "epm-epml-formplugin", new Object[0]));
                return;
            }
            if (dataInDB.getFlowNodes().size() == 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("单节点不能配置物化方案。",
                        "IntegratedModeDesignPlugin_10", "epm-epml-formplugin", new Object[0]));
                return;
            }
            // The form id doubles as the action id, which closedCallBack matches on close.
            FormOpener.showForm(this, "epdm_dm_storage_scheme", "", this.getView().getFormShowParameter().getCustomParams(), "epdm_dm_storage_scheme");
        } else if ("variable_config".equals(itemKey)) {
            // 变量配置
            FormOpener.showForm(this, "epdm_im_variable_config", "", this.getView().getFormShowParameter().getCustomParams(), "epdm_im_variable_config");
        }

    }

    /**
     * 发送消息给前端
     */
    <T> void SendToVue(EpdmPluginCallbackEvent<T> data) {
        // Every call overwrites the custom control's data; the front-end component picks up each
        // new value.
        CustomControl custom = this.getView().getControl("customcontrolap");
        custom.setData(data);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Action ids match the ones passed to showForm and openMemberF7 elsewhere; ids with no
        // branch are ignored.
        String actionId = closedCallBackEvent.getActionId();
        if ("refresh_form".equals(actionId) && closedCallBackEvent.getReturnData() instanceof Map) {
            Map<String, Object> data = (Map) closedCallBackEvent.getReturnData();
            // A returned map updates the header label, and a missing number or name becomes an
            // empty string.
            IntegratedModeHelper.setLabel(this.getView(), (String) data.getOrDefault("number", ""), (String) data.getOrDefault("name", ""));
        } else if ("epdm_dm_excuteddl".equals(actionId)) {
            // DDL执行后，用当前模型内容更新物化方案
            String dataModelId = this.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "0").toString();
            // After DDL execution closes, the stored storage scheme's content is replaced by the
            // current serialized UiData and saved by linked model id.
            EPDM_UNDM_TASK storageScheme = IntegratedModeHelper.getStorageScheme(dataModelId);
            UiData uiData = IntegratedModeHelper.getUiData(IDUtils.toLong(dataModelId));
            storageScheme.setContent(JSONUtils.toString(uiData));
            IntegratedModeHelper.saveOrUpdateByLinkedModeId(storageScheme);
        } else if ("epdm_im_variable_config".equals(actionId)) {
            // 变量配置关闭后刷新变量
            String dataModelId = this.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "0").toString();
            // Variables are refreshed under DATA_GET_VARIABLES, unlike the EVENT_GET_VARIABLES
            // name used when the front end asks in customEvent.
            IntegratedModeHelper.updateVariables(this.getView(), dataModelId, IntegratedModeConstants.ResponseType.DATA_GET_VARIABLES.name());
        } else if ("epdm_dm_storage_scheme".equals(actionId)) {
            // 物化转存方案配置
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // Return data equal to StorageSchemeConfigStatusEnum.A's code shows "enabled" (message
            // _7); any other non-null value shows "saved" (message _8).
            String msg = (StorageSchemeConfigStatusEnum.A.getCode().equals(closedCallBackEvent.getReturnData()))
                    ? ResManager.loadKDString("启用成功。", "IntegratedModeDesignPlugin_7",
                    "epm-epml-formplugin", new Object[0])
                    : ResManager.loadKDString("保存成功。", "IntegratedModeDesignPlugin_8",
                    "epm-epml-formplugin", new Object[0]);
            this.getView().showSuccessNotification(msg);
        } else if (IntegratedModeConstants.RequestType.EVENT_CALC_FIELD.name().equals(actionId)) {
            // 计算字段配置返回
            if (closedCallBackEvent.getReturnData() instanceof Map) {
                Map<String, String> map = (Map<String, String>) closedCallBackEvent.getReturnData();
                // The keys read here are the same ones customEvent used to prefill the
                // analysis-function form; a missing key becomes an empty string.
                String script = map.getOrDefault("script", "");
                String type = map.getOrDefault("returntype", "");
                String number = map.getOrDefault("field", "");
                String name = map.getOrDefault(IntegratedModeCalcFieldPlugin.fieldname, "");

                CalcField f = new CalcField();
                f.setDataType(type);
                f.setScript(script);
                f.setName(name);
                f.setNumber(number);
                // Every return gets a fresh id from ID.genStringId, even when an existing field
                // was edited.
                f.setId(ID.genStringId());
                // This goes through IntegratedModeHelper.SendToVue with a PluginCallbackEvent, not
                // through the local SendToVue.
                IntegratedModeHelper.SendToVue(this.getView(), new PluginCallbackEvent(
                        IntegratedModeConstants.RequestType.EVENT_CALC_FIELD.name(), f));
            }

        } else if ("memberf7_callback".equals(actionId)) {
            // Runs before the result check, so the adapt page is prepared again even when the
            // selector was cancelled.
            initMemberF7AdaptPage(AppTypeEnum.EMR.getAppNum());
            if (!(closedCallBackEvent.getReturnData() instanceof MultiF7Result)) return;
            MultiF7Result result = (MultiF7Result) closedCallBackEvent.getReturnData();
            List<String> collect = result.getSelectedMemberList().stream().map(x -> x.getNumber())
                    .collect(Collectors.toList());
            // Only the first selected member number is sent; an empty selection sends nothing.
            if (collect.isEmpty()) return;
            IntegratedModeHelper.SendToVue(this.getView(), new PluginCallbackEvent(
                    IntegratedModeConstants.RequestType.EVENT_F7.name(), collect.get(0)));
        }
    }

    /**
     * Parses both strings with Jackson and compares the resulting trees. Object key order
     * therefore does not matter, but array order does, and text that fails to parse counts as not
     * equal.
     */
    private boolean equals(String s1, String s2) {
        ObjectMapper mapper;
        try {
            mapper = new ObjectMapper();
            return mapper.readTree(s1).equals(mapper.readTree(s2));
        } catch (JsonProcessingException e) {
            return false;
        }
    }

    private void deploy(UiData data) {
        // Deploy refuses an unsaved or single-node model. With a model id it binds to the EMR
        // model system; otherwise it replaces the main model's fields with the terminal node's
        // checked outputs plus "fid", then opens DDL execution.
        Long modelId = IDUtils.toLong(data.getModelId());
        Long domainId = IDUtils.toLong(data.getDomainId());
        Long dataModelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "0").toString());
        // A missing "datamodel" or "catalog" parameter defaults to "0".
        String catalog = this.getView().getFormShowParameter().getCustomParams().getOrDefault("catalog", "0").toString();
        UiData dataInDB = IntegratedModeHelper.getUiData(dataModelId);
        // With no stored model, deploy stops without any message.
        if (dataInDB == null) return;

        // The model sent by the front end must match the stored copy as a JSON tree; otherwise the
        // user is asked to save first (message _0).
        if (!equals(JSONUtils.toString(data), JSONUtils.toString(dataInDB))) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据变更，请保存后再部署。",
                    "IntegratedModeDesignPlugin_0", "epm-epml-formplugin", new Object[0]));
            return;
        }
        if (dataInDB.getFlowNodes().size() == 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("单节点不能部署。",
                    "IntegratedModeDesignPlugin_11", "epm-epml-formplugin", new Object[0]));
            return;
        }

        // A non-null model id only binds the model to the EMR model system; the field rebuild
        // below is skipped.
        if (IDUtils.isNotNull(modelId)) {
            // 绑定到模型体系
            EmrIntegratedModelHelper.saveToEmr(this.getView(), data, modelId, domainId, catalog, dataModelId);
        } else {
            // 部署
            if (CollectionUtils.isEmpty(dataInDB.getFlowNodes()) || (dataInDB.getFlowNodes().size() > 1 && CollectionUtils.isEmpty(dataInDB.getFlowEdges()))) {
                // Reached when there are no nodes, or more than one node but no edges.
                this.getView().showErrorNotification(ResManager.loadKDString("末端输出节点未配置。",
                        "IntegratedModeDesignPlugin_2", "epm-epml-formplugin", new Object[0]));
                return;
            }
            // 获取字段(末端节点）
            FlowNodeSerialize lastNode = CollectionUtils.isEmpty(dataInDB.getFlowNodes()) ? null : dataInDB.getFlowNodes().get(0);
            // The terminal node is the first node that is the target of some edge but the source
            // of none. For example, edges A→C and B→C give sources [A, B] and targets [C, C], so C
            // is chosen. If no node qualifies, the first listed node stays.
            List<String> sourceIds = dataInDB.getFlowEdges().stream().map(FlowEdge::getSource).collect(Collectors.toList());
            List<String> targetIds = dataInDB.getFlowEdges().stream().map(FlowEdge::getTarget).collect(Collectors.toList());
            for (FlowNodeSerialize node : dataInDB.getFlowNodes()) {
                if (targetIds.contains(node.getId()) && !sourceIds.contains(node.getId())) {
                    lastNode = node;
                    break;
                }
            }

            // Only fields marked checked become output columns.
            List<TableField> fields = IntegratedModeHelper.getFields(lastNode, dataInDB.getFlowNodes(), dataInDB.getFlowEdges())
                    .stream().filter(TableField::getChecked).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(fields)
                    || lastNode == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("未配置输出字段。",
                        "IntegratedModeDesignPlugin_3", "epm-epml-formplugin", new Object[0]));
                return;
            }
            Map<Long, Long> dataModelMainIdMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(dataModelId));
            // When the map has no entry for the model, the model's own id serves as the main model
            // id.
            Long mainModelId = dataModelMainIdMap.getOrDefault(dataModelId, dataModelId);
            // 先清空，后添加
            Map<String, Object> params = new HashMap<>(0);
            // The "fields" call with an empty cols list is used here only to learn the model's
            // current columns, so they can be deleted next.
            params.put("model", dataModelId);
            params.put("compatible", true);
            params.put("cols", new ArrayList<>());
            EPDMDataResponse<List<Map<String, Object>>> response = (EPDMDataResponse<List<Map<String, Object>>>)
                    DispatchServiceHelper.invokeBizService("epm", "epdm", "MainModelService", "fields", new Object[]{params});
            if (!response.isSuccess()) {
                this.getView().showErrorNotification(response.getMessage());
                return;
            }
            // This check comes before any delete, so a model that is already deployed keeps its
            // fields.
            if (IntegratedModeHelper.isDDL(dataModelId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("方案已部署，请勿重复部署。",
                        "IntegratedModeDesignPlugin_5", "epm-epml-formplugin", new Object[0]));
                return;
            }

            // Each column's "field" value is turned into text by concatenation, so a missing value
            // becomes "null".
            List<String> curFields = response.getData().stream().map(c -> (c.get("field") + "")).collect(Collectors.toList());
            Map<String, Object> p = new HashMap<>(0);
            p.put("model", dataModelId);
            // Deletes every current field with reBuildTable set, clearing the table before the new
            // fields are added.
            p.put("reBuildTable", true);
            p.put("field", curFields);
            EPDMDataResponse<List<Map<String, Object>>> response_del = (EPDMDataResponse<List<Map<String, Object>>>)
                    DispatchServiceHelper.invokeBizService("epm", "epdm", "MainModelService", "delField", new Object[]{p});
            if (!response_del.isSuccess()) {
                this.getView().showErrorNotification(response_del.getMessage());
                return;
            }

            for (TableField field : fields) {
                // Each output field is renumbered to its output name, using its unique name and
                // the terminal node's rename map.
                String name = IntegratedModeConverter.getRenameMapOutputNumber(field, IntegratedModeHelper.getFieldUniqueName(field), lastNode.getFieldRenames());
                field.setNumber(name);
            }
            // A required long "fid" column is inserted at index 0, so it is added first and is the
            // only field marked primary.
            TableField fid = new TableField();
            fid.setNumber("fid");
            fid.setName("fid");
            fid.setDataType("long");
            fid.setRequired(true);
            fields.add(0, fid);
            params = new HashMap<>(0);
            params.put("model", dataModelId);
            params.put("link", "");

            Map<String, Object> overwrite = new HashMap<>(0);
            // addField is called once per field. A failed call shows its message and stops before
            // the later fields and before the DDL form opens.
            for (TableField field : fields) {
                overwrite = new HashMap<>(0);
                // Required is written as "Y" only when getRequired is Boolean.TRUE; null or false
                // gives "N".
                overwrite.put("required", Boolean.TRUE.equals(field.getRequired()) ? "Y" : "N");
                overwrite.put("content", field.getName());
                overwrite.put("datatype", field.getDataType());
                overwrite.put("isprimary", "fid".equals(field.getNumber()) ? "Y" : "N");
                overwrite.put("resMainId", mainModelId);
                params.put("field", IntegratedModeHelper.buildField(field.getNumber(), overwrite));
                EPDMDataResponse<Map<String, Object>> response_add = (EPDMDataResponse<Map<String, Object>>)
                        DispatchServiceHelper.invokeBizService("epm", "epdm", "MainModelService", "addField", new Object[]{params});
                if (!response_add.isSuccess()) {
                    this.getView().showErrorNotification(response_add.getMessage());
                    return;
                }
            }
            params = new HashMap<>(0);
            List<Long> datamodelIds = Collections.singletonList(dataModelId);
            // The DDL form receives the model ids as a JSON array text, e.g. [123]. Its close is
            // handled by the epdm_dm_excuteddl branch of closedCallBack.
            params.put("datamodel", SerializationUtils.toJsonString(datamodelIds));
            FormOpener.showForm(this, "epdm_dm_excuteddl", null, params, "epdm_dm_excuteddl");
        }
    }
}
