/*
 * Edits the variable configuration of a storage scheme through the "entryentity" grid. On new
 * data, the scheme's JSON variable config is parsed into grid rows; if there is none, three preset
 * variables are seeded instead. Row clicks open a parameter dialog or the member F7 picker. Their
 * closed callbacks write results back into the row whose index was sent out, either in the dialog
 * map as "row" or in the page cache as "rowIndex". On OK the rows are rebuilt into config objects,
 * the enabled ones are validated, and the whole list is serialized to JSON and saved before the
 * form closes.
 */
package kd.epm.epdm.formplugin.integratedmode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.epm.epbs.common.bean.epdm.IMVariableConfig;
import kd.epm.epbs.common.bean.epdm.IMVariableConfigValue;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.epdm.IMVariableConfigTypeEnum;
import kd.epm.epbs.common.enums.epdm.IMVariableTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epdm.business.di.util.StringUtils;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.epm.epdm.business.integratedmode.IntegratedModeVariableConfigHelper;
import kd.epm.epdm.common.integratedmode.EPDM_UNDM_TASK;

/**
 * Builds on the member-F7 base plugin, whose openMemberF7, initMemberF7AdaptPage and
 * closedCallBack it calls.
 */
public class IntegratedModeVariableConfigPlugin extends IntegratedModeVariableConfigDimMemberF7Plugin implements AfterF7SelectListener {
    private final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(IntegratedModeVariableConfigPlugin.class);

    @Override
    public void initialize() {
        super.initialize();

        // Besides the buttons, the grid key and the "default_value" and "depend_source" cell keys
        // are registered, so clicks on those cells also reach click().
        this.addClickListeners("btnok", "addrow", "subrow", "entryentity", "default_value", "depend_source");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The grid is filled only after the config is resolved, so the preset defaults from
        // initConfig reach the table when the scheme has none.
        List<IMVariableConfig> configs = initConfig();
        initializeTable(configs);
    }

    // 初始化变量配置
    protected List<IMVariableConfig> initConfig() {
        // A missing "datamodel" parameter becomes an empty string rather than null before the
        // storage scheme lookup.
        String dataModelId = this.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "").toString();
        EPDM_UNDM_TASK storageScheme = IntegratedModeHelper.getStorageScheme(dataModelId);

        List<IMVariableConfig> configs = new ArrayList<>(0);
        // Only a non-empty varcfg string is parsed. Both a blank string and JSON that parses to an
        // empty list fall through to the presets below.
        if (StringUtils.isNotEmpty(storageScheme.getVarcfg())) {
            configs = JSONUtils.parseArray(storageScheme.getVarcfg(), IMVariableConfig.class);
        }

        // Seeds three disabled presets, all with offset 0. Period and fiscal year are
        // program-computed, and entity is a dimension member with no model or dimension yet. These
        // are the same numbers that the "subrow" branch refuses to delete.
        if (CollectionUtils.isEmpty(configs)) {
            configs = new ArrayList<>(0);

            IMVariableConfigValue value = new IMVariableConfigValue();
            value.setOffset(0);
            IMVariableConfig config = new IMVariableConfig("v_period", ResManager.loadKDString("期间变量", "IntegratedModeVariableConfigPlugin_0", "epm-epml-formplugin", new Object[0]),
                    IMVariableTypeEnum.Default,
                    false,
                    IMVariableConfigTypeEnum.ProgramCompute,
                    value,
                    ResManager.loadKDString("用于过滤期间数据", "IntegratedModeVariableConfigPlugin_1", "epm-epml-formplugin", new Object[0]));
            configs.add(config);

            value = new IMVariableConfigValue();
            value.setOffset(0);
            config = new IMVariableConfig("v_year", ResManager.loadKDString("财年变量", "IntegratedModeVariableConfigPlugin_2", "epm-epml-formplugin", new Object[0]),
                    IMVariableTypeEnum.Default,
                    false,
                    IMVariableConfigTypeEnum.ProgramCompute,
                    value,
                    ResManager.loadKDString("用于过滤财年数据", "IntegratedModeVariableConfigPlugin_3", "epm-epml-formplugin", new Object[0]));
            configs.add(config);

            value = new IMVariableConfigValue();
            value.setOffset(0);
            config = new IMVariableConfig("v_entity", ResManager.loadKDString("组织变量", "IntegratedModeVariableConfigPlugin_4", "epm-epml-formplugin", new Object[0]),
                    IMVariableTypeEnum.Default,
                    false,
                    IMVariableConfigTypeEnum.DimensionMember,
                    value,
                    ResManager.loadKDString("用于过滤组织数据", "IntegratedModeVariableConfigPlugin_5", "epm-epml-formplugin", new Object[0]));
            configs.add(config);
        }

        return configs;
    }

    // 初始化表格
    protected void initializeTable(List<IMVariableConfig> configs) {
        // A null or empty list returns before the clear below, so the grid keeps whatever rows it
        // already has.
        if (CollectionUtils.isEmpty(configs)) {
            return;
        }

        DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Clearing first makes a reload replace the rows instead of appending to them.
        dynamicObjectCollection.clear();

        for (IMVariableConfig config : configs) {
            DynamicObject addNew = dynamicObjectCollection.addNew();
            addNew.set("number", config.getNumber());
            addNew.set("name", config.getName());
            addNew.set("variable_type", config.getType().getCode());
            addNew.set("enabled", config.isEnabled());
            addNew.set("config_type", config.getConfigType().getCode());
            addNew.set("description", config.getDescription());

            String value = "";
            String dependSource = "";
            if (config.getConfigType() == IMVariableConfigTypeEnum.ProgramCompute) {
                // Program-computed rows show the offset as text in default_value, so offset -1 is
                // shown as "-1". A config with no value object shows "0".
                value = config.getValue() != null ? config.getValue().getOffset() + "" : "0";

                // Only the period and year presets get a fixed dependency label. Any other
                // program-computed number leaves depend_source empty.
                if ("v_period".equals(config.getNumber())) {
                    dependSource = ResManager.loadKDString("执行时间所在期间", "IntegratedModeVariableConfigPlugin_6", "epm-epml-formplugin", new Object[0]);
                } else if ("v_year".equals(config.getNumber())) {
                    dependSource = ResManager.loadKDString("执行时间所在财年", "IntegratedModeVariableConfigPlugin_7", "epm-epml-formplugin", new Object[0]);
                }
            } else if (config.getConfigType() == IMVariableConfigTypeEnum.DimensionMember) {
                // The row has already been added with its basic fields. Skipping here leaves its
                // depend_source and default_value unset.
                if (config.getValue() == null) {
                    continue;
                }
                if (CollectionUtils.isNotEmpty(config.getValue().getMemberNumbers())) {
                    // Member numbers are joined with commas, so ["A","B"] becomes "A,B".
                    // getConfigs splits this back into a list.
                    value = String.join(",", config.getValue().getMemberNumbers());
                }

                long modelId = config.getValue().getModelId();
                long dimensionId = config.getValue().getDimensionId();
                // The display label "model name dimension name" is set only when both cache
                // lookups succeed. depend_source_id is stored whenever both ids are non-null; for
                // example, model 12 and dimension 34 give "12,34".
                if (IDUtils.isNotNull(modelId) && IDUtils.isNotNull(dimensionId)) {
                    EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
                    ModelBean modelBean = epbsModelCache != null ? (ModelBean) epbsModelCache.getModel() : null;
                    DimensionBean dimensionById = epbsModelCache != null ? epbsModelCache.getDimensionById(dimensionId) : null;
                    if (modelBean != null && dimensionById != null) {
                        dependSource = modelBean.getName() + " " + dimensionById.getName();
                    }
                    addNew.set("depend_source_id", Arrays.asList(modelId + "", dimensionId + "").stream().collect(Collectors.joining(",")));
                }
            }

            addNew.set("depend_source", dependSource);
            addNew.set("default_value", value);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {

    }

    @Override
    public void click(EventObject evt) {

        // Dispatches on the key of the control that raised the click.
        String item = (((Control) evt.getSource()).getKey());
        if (item.equals("btnok")) {
            ok();
        } else if ("addrow".equals(item)) {
            DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

            DynamicObject dynamicObject = dynamicObjectCollection.addNew();
            // A user-added row is a custom variable of dimension-member type with no number or
            // name. verify rejects it on OK if it is enabled and still lacks them.
            dynamicObject.set("variable_type", IMVariableTypeEnum.Custom.getCode());
            dynamicObject.set("config_type", IMVariableConfigTypeEnum.DimensionMember.getCode());

            this.getView().updateView("entryentity");

        } else if ("subrow".equals(item)) {
            DynamicObjectCollection collection = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            EntryGrid entry = (EntryGrid) this.getView().getControl("entryentity");
            // Selected row indexes refer to positions in the same collection read above.
            int[] selectRows = entry.getSelectRows();

            if (selectRows.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择要删除的行。", "IntegratedModeVariableConfigPlugin_10", "epm-epml-formplugin", new Object[0]));
                return;
            }
            // Every selected row is checked before anything is deleted, so one preset in the
            // selection blocks the whole deletion.
            for (int selectRow : selectRows) {
                String rowNumber = collection.get(selectRow).getString("number");
                if (Arrays.asList("v_entity", "v_period", "v_year").contains(rowNumber)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("不能删除预置变量。", "IntegratedModeVariableConfigPlugin_8", "epm-epml-formplugin", new Object[0]));
                    return;
                }
            }

            this.getView().getModel().deleteEntryRows("entryentity", selectRows);

            this.getView().updateView("entryentity");

        } else if ("default_value".equals(item)) {
            try {
                // The currently focused grid row is the one whose cell was clicked, and its index
                // travels with the dialog or picker so the result can be written back.
                int rowIndex = getView().getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject rowObj = getView().getModel().getEntryRowEntity("entryentity", rowIndex);
                String type = rowObj.getString("config_type");

                Map<String, Object> map = new HashMap<>(0);
                map.put("row", rowIndex);
                // A program-computed row opens the parameter dialog with the row's current offset
                // text. The answer arrives in closedCallBack under the action id
                // "epdm_im_variable_params".
                if (IMVariableConfigTypeEnum.ProgramCompute.getCode().equals(type)) {
                    String offset = rowObj.getString("default_value");
                    map.put("type", IMVariableConfigTypeEnum.ProgramCompute);
                    map.put("offset", offset);

                    FormOpener.showForm(this, "epdm_im_variable_params", "", map, "epdm_im_variable_params");

                    return;
                }

                map.put("type", IMVariableConfigTypeEnum.DimensionMember);

                // Picking members requires a dependency of the form "modelId,dimensionId" on the
                // row first, because the picker is scoped to that model and dimension.
                String ids = rowObj.getString("depend_source_id");
                if (StringUtils.isEmpty(ids)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择来源依赖。", "IntegratedModeVariableConfigPlugin_9", "epm-epml-formplugin", new Object[0]));
                    return;
                }
                IntegratedModeVariableConfigHelper.DependenceParams dependenceParams = IntegratedModeVariableConfigHelper.getDependenceParams(ids);
                // Ids that do not parse into a valid pair end the click silently, with no message.
                if (!dependenceParams.isValid()) {
                    return;
                }
                map.put("model_id", dependenceParams.getModelId());
                map.put("dimension_id", dependenceParams.getDimensionId());

                EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(dependenceParams.getModelId());
                if (epbsModelCache == null) {
                    return;
                }
                DimensionBean dimensionById = epbsModelCache.getDimensionById(dependenceParams.getDimensionId());
                if (dimensionById != null) {
                    // The picker result carries no row, so the index is parked in the page cache.
                    // The "memberf7_callback" branch reads it back.
                    getPageCache().put("rowIndex", rowIndex + "");
                    // Opens the multi-select member picker on the dimension's number within the
                    // dependency model, under the EMR app number. The callback key embeds the row
                    // index.
                    openMemberF7("model_VALUE_" + rowIndex, AppTypeEnum.EMR.getAppNum(), dependenceParams.getModelId(), null, dimensionById.getNumber(), true, true);
                }
            } catch (Exception e) {
                this.getView().showErrorNotification(e.getMessage());
                if (logger != null) {
                    logger.error(e);
                }
            }
        } else if ("depend_source".equals(item)) {
            // Opens the parameter dialog in dimension-member mode. It is prefilled with the row's
            // current model and dimension only when its stored ids parse as valid.
            int rowIndex = getView().getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject rowObj = getView().getModel().getEntryRowEntity("entryentity", rowIndex);
            String dependSourceIds = rowObj.getString("depend_source_id");

            Map<String, Object> map = new HashMap<>(0);
            IntegratedModeVariableConfigHelper.DependenceParams dependenceParams = IntegratedModeVariableConfigHelper.getDependenceParams(dependSourceIds);
            if (dependenceParams.isValid()) {
                map.put("model_id", dependenceParams.getModelId());
                map.put("dimension_id", dependenceParams.getDimensionId());
            }

            map.put("type", IMVariableConfigTypeEnum.DimensionMember);
            map.put("row", rowIndex);

            FormOpener.showForm(this, "epdm_im_variable_params", "", map, "epdm_im_variable_params");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id tells apart the parameter dialog ("epdm_im_variable_params") and the
        // member picker ("memberf7_callback").
        String key = closedCallBackEvent.getActionId();
        if ("epdm_im_variable_params".equals(key)) {
            if (closedCallBackEvent.getReturnData() instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
                String type = map.getOrDefault("type", "").toString();
                // The row index comes back from the dialog in the same map that carried it out. It
                // is cast directly to int.
                int row = (int) map.get("row");

                // The returned type's string form is compared with the enum code. Any other type
                // is treated as a program-computed offset.
                if (IMVariableConfigTypeEnum.DimensionMember.getCode().equals(type)) {
                    // Missing model or dimension entries default to "0" before conversion.
                    Long model = IDUtils.toLong(map.getOrDefault("model", "0").toString());
                    Long dimension = IDUtils.toLong(map.getOrDefault("dimension", "0").toString());

                    EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(model);
                    ModelBean modelBean = (ModelBean) epbsModelCache.getModel();
                    DimensionBean dimensionById = epbsModelCache.getDimensionById(dimension);

                    DynamicObjectCollection collection = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    DynamicObject dynamicObject = collection.get(row);
                    // The cache results are used here without the null checks that initializeTable
                    // applies.
                    dynamicObject.set("depend_source", modelBean.getName() + " " + dimensionById.getName());
                    dynamicObject.set("depend_source_id", IntegratedModeVariableConfigHelper.setDependenceId(new IntegratedModeVariableConfigHelper.DependenceParams(model, dimension)));

                    // Changing the dependency clears default_value, so member numbers picked under
                    // the previous dimension do not stay on the row.
                    dynamicObject.set("default_value", "");


                    this.getView().updateView("entryentity");
                } else {
                    String offset = (String) map.get("offset");

                    DynamicObjectCollection collection = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    DynamicObject dynamicObject = collection.get(row);
                    dynamicObject.set("default_value", offset);

                    this.getView().updateView("entryentity");
                }
            }

        } else if ("memberf7_callback".equals(key)) {
            // This runs before the result type is checked, so it also runs when the picker returns
            // no MultiF7Result.
            this.initMemberF7AdaptPage(AppTypeEnum.EMR.getAppNum());

            if (!(closedCallBackEvent.getReturnData() instanceof MultiF7Result)) {
                return;
            }

            MultiF7Result result = (MultiF7Result) closedCallBackEvent.getReturnData();
            // Selected members are reduced to their numbers and stored comma-joined in the cached
            // row, for example "M1,M2".
            List<String> collect = result.getSelectedMemberList()
                    .stream()
                    .map(x -> x.getNumber())
                    .collect(Collectors.toList());

            String rowIndexText = this.getView().getPageCache().get("rowIndex");
            if (StringUtils.isEmpty(rowIndexText)) {
                return;
            }

            // The cached text was written as rowIndex + "", so it parses back into the original
            // int.
            int rowIndex = Integer.parseInt(rowIndexText);


            DynamicObjectCollection collection = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            DynamicObject dynamicObject = collection.get(rowIndex);
            dynamicObject.set("default_value", String.join(",", collect));


            this.getView().updateView("entryentity");
        }
    }

    /**
     * Rebuilds config objects from the grid rows, reversing initializeTable. The comma-joined
     * default_value becomes member numbers, and "modelId,dimensionId" becomes the model and
     * dimension ids.
     */
    protected List<IMVariableConfig> getConfigs() {
        List<IMVariableConfig> configs = new ArrayList<>(0);

        DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String defaultValue = dynamicObject.getString("default_value");
            String dependSourceIds = dynamicObject.getString("depend_source_id");

            IMVariableConfigValue configValue = new IMVariableConfigValue();

            IMVariableConfigTypeEnum configTypeEnum = IMVariableConfigTypeEnum.getByCode(dynamicObject.getString("config_type"));
            if (configTypeEnum == IMVariableConfigTypeEnum.ProgramCompute) {
                // The offset is parsed from default_value. An empty or non-numeric value throws
                // NumberFormatException; "-1" becomes -1.
                configValue.setOffset(Integer.parseInt(defaultValue));
            }

            IntegratedModeVariableConfigHelper.DependenceParams dependenceParams = IntegratedModeVariableConfigHelper.getDependenceParams(dependSourceIds);
            // The model and dimension ids, plus a string data type, are set for any config type
            // whenever the row's ids parse as valid.
            if (dependenceParams.isValid()) {
                configValue.setModelId(dependenceParams.getModelId());
                configValue.setDimensionId(dependenceParams.getDimensionId());

                configValue.setDataType(DataType.StringType.getName());
            }

            // Any non-empty default_value is also split into member numbers, program-computed
            // offsets included, so "-1" becomes ["-1"]. A value of "," splits to zero parts and is
            // skipped.
            if (StringUtils.isNotEmpty(defaultValue) && defaultValue.split(",").length > 0) {
                String[] values = defaultValue.split(",");
                configValue.setMemberNumbers(Arrays.asList(values));
            }

            IMVariableConfig config = new IMVariableConfig(dynamicObject.getString("number"),
                    dynamicObject.getString("name"),
                    IMVariableTypeEnum.getByCode(dynamicObject.getString("variable_type")),
                    dynamicObject.getBoolean("enabled"),
                    configTypeEnum,
                    configValue,
                    dynamicObject.getString("description"));

            configs.add(config);
        }


        return configs;
    }

    /**
     * Only enabled configs are validated, but the full list, disabled rows included, is serialized
     * and saved.
     */
    protected void ok() {
        List<IMVariableConfig> configs = getConfigs();

        if (!verify(configs.stream().filter(IMVariableConfig::isEnabled).collect(Collectors.toList()))) {
            return;
        }

        String dataModelId = this.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "").toString();
        // The storage scheme is fetched again by the same "datamodel" parameter that initConfig
        // used.
        EPDM_UNDM_TASK storageScheme = IntegratedModeHelper.getStorageScheme(dataModelId);

        storageScheme.setVarcfg(JSONUtils.toString(configs));

        IntegratedModeHelper.saveOrUpdateByLinkedModeId(storageScheme);

        // The form closes only after a successful save. A validation failure returns earlier and
        // leaves it open.
        this.getView().close();
    }

    /**
     * Stops at the first failure with a notification. Checks run in order: name, then number,
     * then, for dimension-member configs, model, dimension and members. An empty list (no enabled
     * rows) fails immediately.
     */
    public boolean verify(List<IMVariableConfig> configs) {
        if (configs.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先配置变量。", "IntegratedModeVariableConfigPlugin_11", "epm-epml-formplugin", new Object[0]));
            return false;
        }

        for (IMVariableConfig config : configs) {
            if (StringUtils.isEmpty(config.getName())) {
                this.getView().showErrorNotification(ResManager.loadKDString("变量名称不能为空。", "IntegratedModeVariableConfigPlugin_12", "epm-epml-formplugin", new Object[0]));
                return false;
            }

            if (StringUtils.isEmpty(config.getNumber())) {
                this.getView().showErrorNotification(ResManager.loadKDString("变量编码不能为空。", "IntegratedModeVariableConfigPlugin_13", "epm-epml-formplugin", new Object[0]));
                return false;
            }

            if (config.getConfigType() == IMVariableConfigTypeEnum.DimensionMember) {
                if (config.getValue() == null || IDUtils.isNull(config.getValue().getModelId())) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择体系。", "IntegratedModeVariableConfigPlugin_14", "epm-epml-formplugin", new Object[0]));
                    return false;
                }

                if (IDUtils.isNull(config.getValue().getDimensionId())) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择维度。", "IntegratedModeVariableConfigPlugin_16", "epm-epml-formplugin", new Object[0]));
                    return false;
                }

                if (CollectionUtils.isEmpty(config.getValue().getMemberNumbers())) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择维度成员。", "IntegratedModeVariableConfigPlugin_17", "epm-epml-formplugin", new Object[0]));
                    return false;
                }
            }
        }

        return true;
    }

}
