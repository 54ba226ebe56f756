/*
 * Drives a full query designer opened from a parent view, where the user edits an analysis
 * definition made of four entries: fields, filters, orders and groups. beforeBindData loads the
 * definition, either from a draft stored under the parent page id or from the database, and fills
 * the entries, labels and function enablement. Clicks on text fields open selector pop-ups, and
 * closedCallBack writes each returned selection into the matching entry or field according to the
 * pop-up's action id. The page cache keeps the current model id, so changing the model clears
 * every entry. The btnok operation validates the entries, saves a draft and returns the analysis
 * id and limit to the parent before closing.
 */
package kd.epm.epdm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;
import kd.epm.epdm.business.etl.helper.MainModelFieldServiceHelper;
import kd.epm.epdm.business.integratedmode.DataQueryIMUtils;
import kd.epm.epdm.common.enums.EpdmQueryFuncsEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisFuncEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalyticsdesignFullEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * Form plugin that handles clicks on entry text fields and adds before-F7 handling on the link and
 * model lookups. Its data-model entries are read and rewritten across several events.
 */
public class QueryDesignerFullPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    /**
     * Field keys registered for click events in registerListener; each one has a case in click.
     */
    private static final String[] clickKeys = {"field", "func", "filter_field", "order_field", "group_field", "gparam"};
    /**
     * Entries rebuilt in beforeBindData from map lists taken out of the draft; fields and groups
     * are filled by other helpers.
     */
    private static final String[] entityKeys = {"filters", "orders"};
    /**
     * Tab keys indexed by the clamped step in activeTab, so valid indexes are 0 to 3 in this
     * order.
     */
    private static final String[] tabKeys = {"tab_fields", "tab_filters", "tab_orders", "tab_groups"};
    private static final String TAB_ID = "tabap";
    /**
     * Page-cache key for the current model id, stored as a string and compared in propertyChanged
     * to detect a real model switch.
     */
    private static final String MODEL_CACHE_KEY = "model_id";

    // 数值类型判断
    private static final String[] numberTypes = {"decimal", "bigdecimal", "int", "integer", "long", "double", "float", "number", "bigint"};

    /**
     * Registers the click keys plus before-F7 listeners on both lookups, so beforeF7Select runs
     * for link and model selections.
     */
    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);

        this.addClickListeners(clickKeys);

        BasedataEdit linkF7 = (BasedataEdit)this.getView().getControl("link");
        linkF7.addBeforeF7SelectListener(this);

        BasedataEdit modelF7 = (BasedataEdit)this.getView().getControl("model");
        modelF7.addBeforeF7SelectListener(this);

    }

    /**
     * Runs before a lookup list opens; only the link lookup gets extra data, a source_app custom
     * parameter passed to the list form.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("link".equals(name)) {
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("source_app", "epm");
        } else if ("model".equals(name)) {

        }
    }

    /**
     * Picks the definition to show and copies it into the form. Order of sources: the draft for
     * the parent page, then a database load when the analysis id parameter is positive, then the
     * analysis referenced in the parent model.
     */
    @Override
    public void beforeBindData(EventObject e) {

        super.beforeBindData(e);

        // save() stores its result under the same parent page id through putAnalysisCache when the
        // save flag is false, which is what this lookup finds on a later opening.
        DynamicObject dyDraft = QueryDesignerControlHelper.getFromDraft(this.getView().getParentView().getPageId());

        if (null != this.getView().getFormShowParameter()) {

            // tab_step selects the tab to show first; activeTab clamps it into range.
            int tabStep = D.i(this.getView().getFormShowParameter().getCustomParam("tab_step"));

            // Link and limit come from the show parameters first; a loaded draft then overwrites
            // link with its own value.
            getModel().setValue(EpdmAnalysisEnum.link.s(), this.getView().getFormShowParameter().getCustomParam(EpdmAnalysisEnum.link.s()));
            getModel().setValue("limit", this.getView().getFormShowParameter().getCustomParam("limit"));

            activeTab(tabStep);

            long id = D.l(this.getView().getFormShowParameter().getCustomParam("analysis"));
            boolean save = D.x(this.getView().getFormShowParameter().getCustomParam("save"));
            // With save true the stored record always replaces any draft; with save false a draft
            // for the parent page wins and the database is read only when no draft exists.
            if (id > 0) { // 根据id加载
                if (save) {
                    dyDraft = BusinessDataServiceHelper.loadSingle(id, EpdmAnalysisEnum.getFormId());
                } else {
                    if (null == dyDraft) {
                        dyDraft = BusinessDataServiceHelper.loadSingle(id, EpdmAnalysisEnum.getFormId());
                    }
                }
            }
        }

        // Last fallback: take the id from the parent model's analysis object and load that record.
        if (null == dyDraft) {
            Object analysis = IDataModelUtils.getObjectValue(this.getView().getParentView().getModel(), "analysis");
            if (null != analysis) {
                Object id = IDataModelUtils.getObjectValue(analysis, EpdmAnalysisEnum.id.s());
                if (null != id) {
                    dyDraft = BusinessDataServiceHelper.loadSingle(id, EpdmAnalysisEnum.getFormId());
                }
            }
        }
        if (null != dyDraft) {

            // The model id is cached before the model value is set, so a following model property
            // change compares equal to the cache and does not wipe the entries being loaded.
            this.getPageCache().put(MODEL_CACHE_KEY, D.s(IDataModelUtils.getEntityValue(dyDraft, EpdmAnalysisEnum.model.s(), "id")));

            this.getModel().setValue(EpdmAnalysisEnum.model.s(), dyDraft.get(EpdmAnalysisEnum.model.s()));
            this.getModel().setValue(EpdmAnalysisEnum.link.s(), dyDraft.get(EpdmAnalysisEnum.link.s()));

            IDataModelUtils.setModelEntry(getModel(), EpdmAnalyticsdesignFullEnum.fields.s(), dyDraft);

            // Function enablement depends on the fields rows, so it must run after the fields
            // entry is filled.
            QueryDesignerControlHelper.setFuncEnable(this.getView(), this.getModel());

            for (String key : entityKeys) {
                List<Map<String, Object>> mapList = QueryDesignerControlHelper.getEntityFromDraft(dyDraft, key);

                // Empty lists are skipped, leaving the entry as it is.
                if (!mapList.isEmpty()) {
                    IDataModelUtils.buildEntities(this.getModel().getEntryEntity(key), mapList);
                }
            }

            IDataModelUtils.setEntryAndField(getModel(), dyDraft, EpdmAnalysisEnum.groups.s());

            // fill fields labels
            DynamicObject model = dyDraft.getDynamicObject(EpdmAnalysisEnum.model.s());
            // Labels are refreshed from the model's current label mapping for each of the four
            // entries, keyed by that entry's field column.
            if (model != null) {
                Map<String, String> labelMapping = DataModelServiceHelper.get().getLabelMappingById(model.getLong("id"));
                DataModelServiceHelper.get().autoFillDataModelLabel(labelMapping, this.getView(), this.getModel(), "fields", "field", "label");
                DataModelServiceHelper.get().autoFillDataModelLabel(labelMapping, this.getView(), this.getModel(), "filters", "filter_field", "filter_label");
                DataModelServiceHelper.get().autoFillDataModelLabel(labelMapping, this.getView(), this.getModel(), "orders", "order_field", "order_label");
                DataModelServiceHelper.get().autoFillDataModelLabel(labelMapping, this.getView(), this.getModel(), "groups", "group_field", "group_label");
            }

            // Initializes the model-dependent components with the id just cached.
            DataQueryIMUtils.componentsInitialize(getView(), IDUtils.toLong2(this.getPageCache().get(MODEL_CACHE_KEY)));
        }
    }

    /**
     * Handles clicks on TextEdit sources only. Fields flagged invalid for the current model and
     * link number are worked out once and passed to every selector so they can be excluded.
     */
    @Override
    public void click(EventObject evt) {

        super.click(evt);

        Object src = evt.getSource();

        if (src instanceof TextEdit) {

            long model = IDataModelUtils.getDynamicObjectId(EpdmAnalysisEnum.model.s(), this.getModel());
            String link = D.s(IDataModelUtils.getModelValue(EpdmAnalysisEnum.link.s(), this.getModel(), "number"));
            List<String> invalidFields = MainModelFieldServiceHelper.getInvalidFields(model, link, null);

            TextEdit source = (TextEdit)evt.getSource();
            String fieldKey = source.getFieldKey();

            switch (fieldKey) {

                case "field":

                    // The row index tells the selector which fields row to fill when it returns.
                    int row = IDataModelUtils.getEntryRowIndex(this, EpdmAnalyticsdesignFullEnum.fields.s());
                    EtlFieldSelectFormPluginHelper.showFieldSelectorForm(this, this.getModel(), EpdmAnalysisEnum.model.s(), fieldKey, EpdmAnalyticsdesignFullEnum.fields.s(), null, null, row, invalidFields);
                    break;

                case "filter_field":

                    row = IDataModelUtils.getEntryRowIndex(this, EpdmAnalyticsdesignFullEnum.filters.s());
                    // Filter selection also excludes every field key returned by the no-filter
                    // metric lookup for the model_id value.
                    invalidFields.addAll(QueryDesignerControlHelper.getNoFilterModelFieldMetric((Long) this.getView().getModel().getValue("model_id")).keySet());
                    // Unlike the other selectors, the filter selector is given null instead of the
                    // clicked field key.
                    EtlFieldSelectFormPluginHelper.showFieldSelectorForm(this, this.getModel(), EpdmAnalysisEnum.model.s(), null, EpdmAnalyticsdesignFullEnum.filters.s(), null, null, row, invalidFields);
                    break;

                case "order_field":

                    row = IDataModelUtils.getEntryRowIndex(this, EpdmAnalyticsdesignFullEnum.orders.s());
                    EtlFieldSelectFormPluginHelper.showFieldSelectorForm(this, this.getModel(), EpdmAnalysisEnum.model.s(), fieldKey, EpdmAnalyticsdesignFullEnum.orders.s(), null, null, row, invalidFields);
                    break;

                case "group_field":

                    row = IDataModelUtils.getEntryRowIndex(this, EpdmAnalyticsdesignFullEnum.groups.s());
                    // The group selector is also given the field column and the fields entry in
                    // addition to the groups entry.
                    EtlFieldSelectFormPluginHelper.showFieldSelectorForm(this, this.getModel(), EpdmAnalysisEnum.model.s(), fieldKey, EpdmAnalyticsdesignFullEnum.groups.s(), "field", EpdmAnalyticsdesignFullEnum.fields.s(), row, invalidFields);
                    break;

                case "func":


                    // A model must be chosen first; with id 0 a tip is shown and no form opens.
                    if (model == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6570\u636e\u6a21\u578b\u3002", "QueryDesignerFullPlugin_1", "epm-epml-formplugin", new Object[0]));
                        return;
                    }

                    row = IDataModelUtils.getEntryRowIndex(this, EpdmAnalyticsdesignFullEnum.fields.s());

                    // The function editor gets every model field, plus the current query fields as
                    // field and label pairs, plus the row being edited.
                    Map<String, Object> params = new HashMap<>(8);
                    params.put("fields", DataModelServiceHelper.get().getDataModelFields(model));

                    DynamicObjectCollection fields2 = this.getModel().getEntryEntity("fields");

                    List<Map<String, Object>> useFields = new ArrayList<>(8);
                    if (null != fields2 && !fields2.isEmpty()) {
                        for (DynamicObject dy : fields2) {

                            Map<String, Object> uField = new HashMap<>(2);
                            uField.put("field", dy.getString("field"));
                            uField.put("label", dy.getString("label"));
                            useFields.add(uField);
                        }
                    }

                    params.put("uFields", useFields);
                    params.put("$row", row);

                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(EpdmAnalyticsdesignFullEnum.fields.s());

                    // When the fields entry has rows, the editor is seeded with the field, script
                    // and data type of the selected row. With no rows it gets empty strings
                    // instead.
                    if (null != entryEntity && !entryEntity.isEmpty()) {

                        params.put(EpdmAnalysisFuncEnum.field.s(), entryEntity.get(row).get("field"));
                        params.put(EpdmAnalysisFuncEnum.script.s(), entryEntity.get(row).get("func"));
                        params.put(EpdmAnalysisFuncEnum.returntype.s(), entryEntity.get(row).get("datatype"));

                    } else {

                        params.put(EpdmAnalysisFuncEnum.field.s(), "");
                        params.put(EpdmAnalysisFuncEnum.script.s(), "");
                        params.put(EpdmAnalysisFuncEnum.returntype.s(), "");
                    }

                    // The editor's result returns through closedCallBack under the func action id.
                    FormOpener.showForm(this, EpdmAnalysisFuncEnum.getFormId(), "", params, fieldKey);

                    break;

                // Opens a field picker for the aggregation parameter. Both a model and an
                // aggregation method are required first.
                case "gparam":

                    long modelId = IDataModelUtils.getDynamicObjectId(EpdmAnalysisEnum.model.s(), this.getModel());
                    String gmethod = D.s(this.getModel().getValue("gmethod"));

                    if (modelId == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6570\u636e\u6a21\u578b\u3002", "QueryDesignerFullPlugin_2", "epm-epml-formplugin", new Object[0]), 5000);
                        return;
                    }
                    if (StringUtils.isEmpty(gmethod)) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u805a\u5408\u51fd\u6570\u3002", "QueryDesignerFullPlugin_3", "epm-epml-formplugin", new Object[0]), 5000);
                        return;
                    }

                    Map<String, Object> param = new HashMap<>(16);
                    // 资源id
                    param.put("resourceId", modelId);

                    // For any method other than COUNT (compared ignoring case), only numeric
                    // fields may be picked. The filter list is the union of fields rows flagged
                    // isnumber and model fields whose data_type exactly matches a numberTypes
                    // entry, minus the fields removeNoMetricFields drops.
                    if (!DataQueryGroupActionEnum.COUNT.name().equalsIgnoreCase(gmethod)) {
                        // 过滤字段: 取数值类型字段
                        List<String> numberFlagList = IDataModelUtils.getEntryColListByFilter(this.getModel(), "fields", "field",
                                dy -> dy.getBoolean("isnumber"));
                        List<Map<String, Object>> fieldList = EtlFieldSelectFormPluginHelper.getFieldsByDataModel(modelId, null, null);
                        List<String> typeList = Lists.newArrayList(numberTypes);
                        // Matching is case-sensitive against the lowercase list, so a data_type of
                        // decimal is kept while Decimal is not.
                        List<String> numberTypeList = fieldList.stream().filter(map -> typeList.contains(map.get("data_type"))).map(map -> map.get("field").toString()).collect(Collectors.toList());
                        numberFlagList.addAll(numberTypeList);
                        QueryDesignerControlHelper.removeNoMetricFields(numberFlagList, modelId);
                        param.put("filterList", numberFlagList);
                    }
                    // 已选字段
                    param.put("selectList", IDataModelUtils.getEntryColValueList(this.getModel(), "groups", "group_field"));
                    // 计算字段
                    param.put("appendList", getCalculateFields());

                    // The selection returns through closedCallBack under gparam and is stored as a
                    // comma-joined string.
                    FormOpener.showForm(this, "epdm_etl_field_select", "", param, fieldKey);
                    break;

            }
        }

    }

    /**
     * Builds one flat, leaf-only tree node for each fields row that has a function, so calculated
     * columns can be offered in the aggregation picker. Node ids start at 1000 and rise by one per
     * node added; rows without a function use no id.
     */
    private List<Map<String, Object>> getCalculateFields() {
        List<Map<String, Object>> calculateFields = new ArrayList<>(10);
        DynamicObjectCollection collection = this.getModel().getEntryEntity(EpdmAnalyticsdesignFullEnum.fields.s());
        long fieldId = 1000L;
        for (DynamicObject row : collection) {
            // D.s turns a missing function into a string, so rows with no function are skipped
            // without a null check.
            if (StringUtils.isEmpty(D.s(row.getString("func")))) {
                continue;
            }
            Map<String, Object> map = new HashMap<>(8);
            String fieldName = row.getString("field");
            String func = row.getString("func");
            // A function wrapped in COLASMD is unwrapped by dropping everything up to the first
            // opening parenthesis and the final character. For example, COLASMD(amount) becomes
            // amount.
            if (func.startsWith(EpdmQueryFuncsEnum.COLASMD + "(")) {
                int pos = func.indexOf("(");
                func = func.substring(pos + 1, func.length() - 1);
            }
            // The node's field and fullnumber are the function text, and its label is the row's
            // field name. The gparam callback reads fullnumber, so a picked node contributes its
            // function text.
            map.put("id", fieldId++);
            map.put("pid", 0L);
            map.put("fullnumber", func);
            map.put("field", func);
            map.put("label", fieldName);
            map.put("isLeaf", true);
            calculateFields.add(map);
        }

        return calculateFields;
    }

    /**
     * Post-processing after form operations, dispatched on the operation key.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);

        Map<String, String> mapping = new HashMap<>(8);

        switch (args.getOperateKey()) {

            case "autofill":

                // Maps each fields column to the key read from the autofilled source data;
                // datatype comes from data_type here, but from type in closedCallBack.
                mapping.put("field", "fullnumber");
                mapping.put("label", "label");
                mapping.put("datatype", "data_type");

                long model = IDataModelUtils.getDynamicObjectId(EpdmAnalysisEnum.model.s(), this.getModel());
                String link = D.s(IDataModelUtils.getModelValue(EpdmAnalysisEnum.link.s(), this.getModel(), "number"));
                List<String> invalidFields = MainModelFieldServiceHelper.getInvalidFields(model, link, null);


                QueryDesignerControlHelper.autofill(EpdmAnalyticsdesignFullEnum.fields.s(), this.getView(), this.getModel(), mapping, invalidFields);

                QueryDesignerControlHelper.setFuncEnable(this.getView(), this.getModel());

                this.getView().updateView(EpdmAnalyticsdesignFullEnum.fields.s());

                break;

            // Stops if the operation itself failed. Otherwise the two checks run in order, each
            // showing its own tip on failure, and save runs only if both pass.
            case "btnok":

                OperationResult operationResult = args.getOperationResult();
                if (operationResult != null && !operationResult.isSuccess()) {
                    return;
                }

                if (!fieldsCheck()) {
                    return;
                }
                if (!groupFieldsCheck()) {
                    return;
                }

                save();
                break;

            // Inserting and adding a fields row share the same handling: recompute function
            // enablement and refresh the entry.
            case "insertfieldsentry":

            case "newfieldsentry":

                QueryDesignerControlHelper.setFuncEnable(this.getView(), this.getModel());

                this.getView().updateView(EpdmAnalyticsdesignFullEnum.fields.s());

                break;
        }
    }

    /**
     * Reacts to three properties: the per-row iscount flag, the model, and the aggregation method.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);

        String key = e.getProperty().getName();

        if ("iscount".equals(key)) {

            // Only the first change in the set is used to find the row.
            ChangeData changeData = e.getChangeSet()[0];
            int idx = changeData.getRowIndex();

            boolean isCount = D.x(this.getModel().getEntryEntity(EpdmAnalyticsdesignFullEnum.fields.s()).get(idx).get("iscount"));
            // The row's func cell is editable only while its iscount box is ticked.
            this.getView().setEnable(isCount, idx, "func");
        } else if (EpdmAnalyticsdesignFullEnum.model.s().equals(key)) {
            // The id is turned into a string before comparing with the cache. For example, a cache
            // of 100 and a new id of 200 clears all four entries and gparam and caches 200. An
            // empty cache, as on a first selection, only stores the id.
            String modelId = D.s(IDataModelUtils.getDynamicObjectId(EpdmAnalyticsdesignFullEnum.model.s(), this.getModel()));
            if (!StringUtils.isEmpty(this.getPageCache().get(MODEL_CACHE_KEY)) && !StringUtils.isEmpty(modelId)
                    && !this.getPageCache().get(MODEL_CACHE_KEY).equals(modelId)) {
                getModel().deleteEntryData(EpdmAnalyticsdesignFullEnum.fields.s());
                getModel().deleteEntryData(EpdmAnalyticsdesignFullEnum.filters.s());
                getModel().deleteEntryData(EpdmAnalyticsdesignFullEnum.orders.s());
                getModel().deleteEntryData(EpdmAnalyticsdesignFullEnum.groups.s());
                getModel().setValue("gparam", null);
                this.getPageCache().put(MODEL_CACHE_KEY, modelId);

            } else if (!StringUtils.isEmpty(modelId)) {
                this.getPageCache().put(MODEL_CACHE_KEY, modelId);
            }
            // Components are re-initialized on every model change, whether or not the entries were
            // cleared.
            DataQueryIMUtils.componentsInitialize(getView(), IDUtils.toLong(modelId));
        } else if ("gmethod".equals(key)) {
            // The gparam choice depends on the method, because COUNT skips the numeric filter, so
            // changing the method clears it.
            getModel().setValue("gparam", null);
        }
    }

    /**
     * Applies data returned by pop-ups, dispatched on the action id; a null return, such as a
     * cancelled pop-up, changes nothing. Each mapping pairs a target entry column with the key
     * read from the returned rows.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {

        super.closedCallBack(event);

        if (null == event.getReturnData()) {
            return;
        }

        Map<String, String> mapping = new HashMap<>(8);

        switch (event.getActionId()) {

            case "model":

                QueryDesignerControlHelper.modelCallBack(this.getModel(), event);
                break;

            // Function enablement is recomputed here because new field rows were written.
            case "fields":

                mapping.put("field", "fullnumber");
                mapping.put("label", "label");
                mapping.put("datatype", "type");

                QueryDesignerControlHelper.fieldsFullCallBack(this.getView().getModel(), this.getView(), event, mapping);

                QueryDesignerControlHelper.setFuncEnable(this.getView(), this.getModel());

                this.getView().updateView(EpdmAnalyticsdesignFullEnum.fields.s());
                break;

            case "func":

                QueryDesignerControlHelper.funcFullCallBack(this.getModel(), this.getView(), event);

                QueryDesignerControlHelper.setFuncEnable(this.getView(), this.getModel());

                this.getView().updateView(EpdmAnalyticsdesignFullEnum.fields.s());
                break;

            case "filters":

                mapping.put("filter_field", "fullnumber");
                mapping.put("filter_label", "label");
                mapping.put("filter_datatype", "type");

                QueryDesignerControlHelper.fieldsFullCallBack(this.getModel(), this.getView(), event, mapping);

                this.getView().updateView(EpdmAnalyticsdesignFullEnum.filters.s());
                break;

            case "orders":

                mapping.put("order_field", "fullnumber");
                mapping.put("order_label", "label");
                mapping.put("order_datatype", "type");

                QueryDesignerControlHelper.fieldsFullCallBack(this.getModel(), this.getView(), event, mapping);

                this.getView().updateView(EpdmAnalyticsdesignFullEnum.orders.s());
                break;

            case "groups":

                mapping.put("group_field", "fullnumber");
                mapping.put("group_label", "label");
                mapping.put("group_datatype", "type");

                QueryDesignerControlHelper.fieldsFullCallBack(this.getModel(), this.getView(), event, mapping);

                this.getView().updateView(EpdmAnalyticsdesignFullEnum.groups.s());
                break;
            case "gparam":
                // Joins the fullnumber of every returned row with commas, for example a and b give
                // a,b. groupFieldsCheck later splits it on commas. Return data that is not a list
                // is ignored.
                Object returnData = event.getReturnData();
                if (returnData instanceof List) {
                    StringJoiner joiner = new StringJoiner(",");
                    List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;
                    for (Map<String, Object> map : dataList) {
                        joiner.add(map.get("fullnumber").toString());
                    }
                    getModel().setValue("gparam", joiner.toString());
                }
                break;
        }
    }

    /**
     * Validates the model, clears the cache entry for the analysis id, and saves a draft using the
     * save and save_other flags. It then returns the saved id and the limit to the parent view and
     * closes this form.
     */
    private void save() {

        QueryDesignerControlHelper.validity(getModel());

        long id = D.l(this.getView().getFormShowParameter().getCustomParam("analysis"));

        QueryDesignerControlHelper.removeEpbsCache(id);

        boolean save = D.x(this.getView().getFormShowParameter().getCustomParam("save"));
        boolean saveOther = D.x(this.getView().getFormShowParameter().getCustomParam("save_other"));

        DynamicObject object = QueryDesignerControlHelper.saveDraft(this.getModel(), id, save, saveOther);

        // Only unsaved drafts are cached for the parent page; with save true, beforeBindData
        // reloads from the database anyway.
        if (!save) {
            QueryDesignerControlHelper.putAnalysisCache(object, this.getView().getParentView().getPageId());
        }

        Map<String, Object> params = new HashMap<>(16);
        // The parent receives the id of the saved object, which may differ from the incoming
        // analysis id.
        params.put("id", object.getLong(EpdmAnalysisEnum.id.s()));
        params.put("limit", getModel().getValue("limit"));

        this.getView().returnDataToParent(params);

        this.getView().close();
    }

    /**
     * Clamps the step into 0 to 3 before indexing tabKeys. For example, 7 shows tab_groups and -2
     * shows tab_fields.
     */
    private void activeTab(int step) {

        Tab tab = this.getControl(TAB_ID);

        step = Math.max(step, 0);
        step = Math.min(3, step);

        tab.activeTab(tabKeys[step]);
    }

    /**
     * Requires at least one query field and at least one filter field; on the first empty one it
     * shows a tip and returns false.
     */
    private boolean fieldsCheck() {
        List<String> fields = IDataModelUtils.getEntryColValueList(getModel(), EpdmAnalyticsdesignFullEnum.fields.s(), "field");
        if (fields.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u67e5\u8be2\u5b57\u6bb5\u3002", "QueryDesignerFullPlugin_9", "epm-epml-formplugin", new Object[0]), 5000);
            return false;
        }
        List<String> filters = IDataModelUtils.getEntryColValueList(getModel(), EpdmAnalyticsdesignFullEnum.filters.s(), "filter_field");
        if (filters.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8fc7\u6ee4\u5b57\u6bb5\u3002", "QueryDesignerFullPlugin_10", "epm-epml-formplugin", new Object[0]), 5000);
            return false;
        }
        return true;
    }

    /**
     * Runs only when groups exist: it needs a method, and a parameter unless the method is COUNT.
     * Every query field without a function must appear among the groups or the parameter fields.
     * Every order field must appear among the groups. For example, groups a with gparam b,c and
     * function-free fields a, b and d report d.
     */
    private boolean groupFieldsCheck() {
        // 校验分组字段
        List<String> groupFields = IDataModelUtils.getEntryColValueList(getModel(), EpdmAnalyticsdesignFullEnum.groups.s(), "group_field");
        if (!groupFields.isEmpty()) {
            if (this.getModel().getValue("gmethod") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u805a\u5408\u51fd\u6570\u3002", "QueryDesignerFullPlugin_4", "epm-epml-formplugin", new Object[0]), 5000);
                return false;
            }
            String gmethod = (String) this.getModel().getValue("gmethod");
            String gparam = (String) this.getModel().getValue("gparam");

            // Unlike click, this compares with COUNT case-sensitively.
            if (!DataQueryGroupActionEnum.COUNT.name().equals(gmethod) && StringUtils.isEmpty(gparam)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u805a\u5408\u5b57\u6bb5", "QueryDesignerFullPlugin_5", "epm-epml-formplugin", new Object[0]), 5000);
                return false;
            }
            // 校验查询字段和排序字段是否在已选分组字段中
            List<String> qryList = new ArrayList<>(10);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(EpdmAnalyticsdesignFullEnum.fields.s());
            // Fields rows that carry a function are exempt from the group-membership check.
            entryEntity.stream().filter(r -> StringUtils.isEmpty(r.getString("func"))).forEach(r -> qryList.add(r.getString("field")));
            // COUNT 允许不选聚合字段
            List<String> paramList = StringUtils.isEmpty(gparam) ? new ArrayList<>() : Arrays.asList(gparam.split(","));
            List<String> difList = new ArrayList<>(10);
            for (String qryField : qryList) {
                if (!groupFields.contains(qryField) && !paramList.contains(qryField)) {
                    difList.add(qryField);
                }
            }
            if (!difList.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("\u67e5\u8be2\u5b57\u6bb5 %s \u4e0d\u5728\u5206\u7ec4\u5b57\u6bb5\u4e2d\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "QueryDesignerFullPlugin_6", "epm-epml-formplugin", new Object[0]), String.join(",", difList)));
                return false;
            }
            // Order fields are checked against the group fields only, not against the parameter
            // fields.
            List<String> orderList = IDataModelUtils.getEntryColValueList(getModel(), EpdmAnalyticsdesignFullEnum.orders.s(), "order_field");
            for (String orderField : orderList) {
                if (!groupFields.contains(orderField)) {
                    difList.add(orderField);
                }
            }
            if (!difList.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("\u6392\u5e8f\u5b57\u6bb5 %s \u4e0d\u5728\u5206\u7ec4\u5b57\u6bb5\u4e2d\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "QueryDesignerFullPlugin_7", "epm-epml-formplugin", new Object[0]), String.join(",", difList)));
                return false;
            }
        }
        // This filter requirement applies whether or not any group fields exist.
        if (CollectionUtils.isEmpty(getModel().getEntryEntity("filters"))) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6682\u4e0d\u652f\u6301\u5168\u8868\u67e5\u8be2\uff0c\u8bf7\u914d\u7f6e\u8fc7\u6ee4\u6761\u4ef6\u3002", "QueryDesignerFullPlugin_8", "epm-epml-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

}
