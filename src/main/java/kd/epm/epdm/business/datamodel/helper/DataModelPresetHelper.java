package kd.epm.epdm.business.datamodel.helper;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.enums.DataModelPresetLabelEnum;

/**
 * Reads and picks the values that preset fields of data models refer to. Presets are the rows of
 * epdm_dm_preset: {datamodel, field, ref, reftype, ...}.
 */
public class DataModelPresetHelper {

    public static final String PRESET_ENTITY = "epdm_dm_preset";

    /** The preset of a data model's field, or null when the field has none. */
    public static EPDMDataModelPreset queryPreset(Long datamodelId, String field) {
        DynamicObject row = QueryServiceHelper.queryOne(PRESET_ENTITY, "field,ref,reftype",
                new QFilter("datamodel", "=", datamodelId).and("field", "=", field).toArray());
        return row == null ? null : new EPDMDataModelPreset(row.getString("field"), row.getString("ref"), row.getString("reftype"));
    }

    /**
     * The preset fields of a data model, each {id, field, content, datatype, datalen, required, isprimary,
     * isunique, label, type, ispreset}.
     */
    public static DynamicObjectCollection queryPreset(long datamodelId) {
        return QueryServiceHelper.query(PRESET_ENTITY, "id,field,content,datatype,datalen,required,isprimary,isunique,label,type,ispreset",
                new QFilter("datamodel", "=", datamodelId).toArray(), "dseq");
    }

    /** Whether a field description holds only Chinese, letters, digits, "_" and "-". */
    public static boolean checkContentCode(String content) {
        return content != null && content.matches("[\\u4e00-\\u9fa5A-Za-z0-9_\\-]+");
    }

    /** The dimensions of the voucher model (its presets labelled dim), only those that go to the balance model when asked. */
    public static DynamicObjectCollection queryVoucherDim(boolean onlySyncBalance) {
        QFilter filter = new QFilter("datamodel", "=", DataModelPresetEnum.T_EPM_VOUCHER.getId()).and("label", "=", DataModelPresetLabelEnum.DIM.getValue());
        if (onlySyncBalance) {
            filter.and("syncbalance", "=", true);
        }
        return QueryServiceHelper.query(PRESET_ENTITY, "field,content,datatype,remark,ref,reftype,reffield,showfields", filter.toArray(), "dseq");
    }

    /** Whether the table of each data model (by id) is in the database; a model of another main model goes by its main model's table. */
    public static Map<Long, Boolean> getDataModelTableExistMap(Collection<Long> dataModelIds, Map<Long, Long> dataModelToMain) {
        Map<Long, Boolean> exists = new LinkedHashMap<>();
        for (Long id : dataModelIds) {
            DynamicObject model = DataModelServiceHelper.get().queryDataModel(dataModelToMain.getOrDefault(id, id));
            exists.put(id, model != null && !DataModelServiceHelper.get().queryTableColumns(DataModelServiceHelper.get().getTableName(model)).isEmpty());
        }
        return exists;
    }

    /** The name of the main model of each data model (by data model id). */
    public static Map<Long, String> getDataModelNameMap(Map<Long, Long> dataModelToMain) {
        Map<Long, String> names = new LinkedHashMap<>();
        Map<Long, String> mainNames = new LinkedHashMap<>();
        QueryServiceHelper.query("epdm_dm", "id,name", new QFilter("id", "in", dataModelToMain.values()).toArray())
                .forEach(row -> mainNames.put(row.getLong("id"), row.getString("name")));
        dataModelToMain.forEach((id, main) -> names.put(id, mainNames.get(main)));
        return names;
    }

    /**
     * Puts the name of each field of the data model's table into the map (field to name), and answers the
     * table ({number, name}: its name), or null when the table is not in the database.
     */
    public static DynamicObject getTableDescAndFieldMap(Long datamodelId, Map<String, String> fieldMap) {
        DynamicObject model = DataModelServiceHelper.get().queryDataModel(datamodelId);
        if (model == null) {
            return null;
        }
        String table = DataModelServiceHelper.get().getTableName(model);
        if (DataModelServiceHelper.get().queryTableColumns(table).isEmpty()) {
            return null;
        }
        for (DynamicObject field : model.getDynamicObjectCollection("fields")) {
            fieldMap.put(field.getString("field"), field.getString("name"));
        }
        DynamicObject desc = new DynamicObject(new DynamicObjectType("table"));
        desc.set("number", table);
        desc.set("name", table);
        return desc;
    }

    /** The name of the referenced row with the given number; the number itself when none matches. */
    public static String qryRefShowName(EPDMDataModelPreset preset, String number) {
        if (preset == null || preset.getRef() == null || preset.getRef().isEmpty()) {
            return number;
        }
        DynamicObject row = QueryServiceHelper.queryOne(preset.getRef(), "name", new QFilter("number", "=", number).toArray());
        return row == null ? number : row.getString("name");
    }

    /** The presets of a data model: {field, content, ref, reftype, label, ispreset}. */
    public static DynamicObjectCollection queryPresets(Long datamodelId) {
        return QueryServiceHelper.query(PRESET_ENTITY, "field,content,ref,reftype,label,ispreset", new QFilter("datamodel", "=", datamodelId).toArray());
    }

    /** The fields users added to a data model (presets not shipped with it). */
    public static List<String> queryUserPresetFields(Long datamodelId) {
        List<String> fields = new ArrayList<>();
        for (DynamicObject preset : queryPresets(datamodelId)) {
            if (!preset.getBoolean("ispreset")) {
                fields.add(preset.getString("field"));
            }
        }
        return fields;
    }

    /** A filter column for each field users added to the model. */
    public static void userSettingToFilterColumn(DataModelPresetEnum model, Consumer<FilterColumn> consumer) {
        queryUserPresetFields(model.getId()).forEach(field -> consumer.accept(new FilterColumn(field)));
    }

    /** In each row, the number in every referring field of the model becomes the referred row's name. */
    public static void convertRefFields(Long datamodelId, DynamicObjectCollection rows) {
        convertRefFields(datamodelId, rows, Function.identity());
    }

    /** As above, for rows that keep a preset field under another name (the property of its column). */
    public static void convertRefFields(Long datamodelId, DynamicObjectCollection rows, Function<String, String> property) {
        for (DynamicObject preset : queryPresets(datamodelId)) {
            if (preset.getString("ref") == null) {
                continue;
            }
            EPDMDataModelPreset ref = new EPDMDataModelPreset(preset.getString("field"), preset.getString("ref"), preset.getString("reftype"));
            String key = property.apply(ref.getField());
            for (DynamicObject row : rows) {
                String number = row.getString(key);
                if (number != null && !number.isEmpty()) {
                    row.set(key, qryRefShowName(ref, number));
                }
            }
        }
    }

    /**
     * The filter panel filters a referring field by the ids of the referred rows ("field.id in ..."),
     * while the model keeps their numbers: such a filter is rewritten to the numbers of those rows.
     */
    public static void dealBaseDataFilter(Long datamodelId, QFilter[] filters) {
        dealBaseDataFilter(datamodelId, filters, Function.identity());
    }

    /** As above, for a list whose properties keep the preset fields under other names. */
    public static void dealBaseDataFilter(Long datamodelId, QFilter[] filters, Function<String, String> presetField) {
        for (QFilter filter : filters) {
            if (filter == null || !filter.getProperty().endsWith(".id")) {
                continue;
            }
            String field = filter.getProperty().substring(0, filter.getProperty().length() - ".id".length());
            EPDMDataModelPreset preset = queryPreset(datamodelId, presetField.apply(field));
            if (preset == null || preset.getRef() == null) {
                continue;
            }
            Object ids = filter.getValue() instanceof Collection ? filter.getValue() : Collections.singletonList(filter.getValue());
            List<Object> numbers = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query(preset.getRef(), "number", new QFilter("id", "in", ids).toArray())) {
                numbers.add(row.getString("number"));
            }
            filter.__setProperty(field);
            filter.__setValue(numbers);
        }
    }

    /**
     * The data models' resource ids, by data model id: the id the collection (ETL) tasks of a model
     * name as their target (a model's "resmainid", or its own id when it has none).
     */
    public static Map<Long, Long> getDataModelResMainIdMap(Collection<Long> dataModelIds) {
        Map<Long, Long> ids = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("epdm_dm", "id,resmainid", new QFilter("id", "in", dataModelIds).toArray())) {
            ids.put(row.getLong("id"), row.getLong("resmainid") == 0L ? row.getLong("id") : row.getLong("resmainid"));
        }
        return ids;
    }

    /** The main model of each data model (the resource its versions share, as its tasks name it), by data model id. */
    public static Map<Long, Long> getDataModelMainIdMap(Collection<Long> dataModelIds) {
        return getDataModelResMainIdMap(dataModelIds);
    }

    /** The ids of the model's presets of the dimensions ("dim1": the preset of field "fdim1"), by dimension. */
    public static Map<String, Object> queryDimConfigIdMap(String[] dims, DataModelPresetEnum model) {
        Map<String, Object> ids = new java.util.HashMap<>();
        for (String dim : dims) {
            DynamicObject row = QueryServiceHelper.queryOne(PRESET_ENTITY, "id", new QFilter("datamodel", "=", model.getId()).and("field", "=", "f" + dim).toArray());
            if (row != null) {
                ids.put(dim, row.get("id"));
            }
        }
        return ids;
    }

    /** The line dimensions of the voucher model (its Line presets labelled dim). */
    public static Collection<EPDMDataModelPreset> getDataModelPresetsLineDim() {
        QFilter filter = new QFilter("datamodel", "=", DataModelPresetEnum.T_EPM_VOUCHER.getId()).and("type", "=", "Line")
                .and("label", "=", DataModelPresetLabelEnum.DIM.getValue());
        return QueryServiceHelper.query(PRESET_ENTITY, "field,ref,reftype", filter.toArray()).stream()
                .map(row -> new EPDMDataModelPreset(row.getString("field"), row.getString("ref"), row.getString("reftype"))).collect(java.util.stream.Collectors.toList());
    }

    /** The selection list of what a preset (a row of epdm_dm_preset) refers to; null when it refers to nothing. */
    public static ListShowParameter showRefValueF7(IFormView view, DynamicObject preset, Consumer<ListShowParameter> customizer) {
        String ref = preset.getString("ref");
        return ref == null || ref.isEmpty() ? null : showRefValueF7(view, ref, preset.getString("reftype"), customizer);
    }

    /** A modal selection list of the referenced entity; the caller adds filters and opens it. */
    public static ListShowParameter showRefValueF7(IFormView view, String ref, String refType, Consumer<ListShowParameter> customizer) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId(ref);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (customizer != null) {
            customizer.accept(showParameter);
        }
        return showParameter;
    }

    private static EPDMDataModelPreset preset(DynamicObject row) {
        return new EPDMDataModelPreset(row.getString("field"), row.getString("ref"), row.getString("reftype"), row.getString("content"), row.getBoolean("ispreset"));
    }

    /** The presets of the model, with what they refer to. */
    public static Collection<EPDMDataModelPreset> getDataModelRefPresetByEnum(DataModelPresetEnum model) {
        return QueryServiceHelper.query(PRESET_ENTITY, "field,ref,reftype,content,ispreset", new QFilter("datamodel", "=", model.getId()).toArray(), "dseq")
                .stream().map(DataModelPresetHelper::preset).collect(java.util.stream.Collectors.toList());
    }

    /**
     * The presets that pass the filter the caller completes, by their type (Title, Line, IT). A preset's
     * data model is a row of epdm_dm ("datamodel.number": its number).
     */
    public static Multimap<String, EPDMDataModelPreset> queryPresetByFilter(Consumer<QFilter> filterCustomizer) {
        QFilter filter = new QFilter("field", "is not null", null);
        filterCustomizer.accept(filter);
        Multimap<String, EPDMDataModelPreset> presets = ArrayListMultimap.create();
        for (DynamicObject row : QueryServiceHelper.query(PRESET_ENTITY, "type,field,ref,reftype,content,ispreset", filter.toArray(), "dseq")) {
            presets.put(row.getString("type"), preset(row));
        }
        return presets;
    }

    /** The line dimensions of the voucher model, as the voucher page names them ("dim1" for field "fdim1"). */
    public static Set<String> getDimSetting() {
        Set<String> dims = new java.util.LinkedHashSet<>();
        for (EPDMDataModelPreset preset : getDataModelPresetsLineDim()) {
            dims.add(preset.getField().replaceFirst("f", ""));
        }
        return dims;
    }

    /** The ids of the voucher model's presets of the fields. */
    public static List<String> getVoucherPresetIdList(List<String> fields) {
        List<String> ids = new ArrayList<>();
        if (fields.isEmpty()) {
            return ids;
        }
        QueryServiceHelper.query(PRESET_ENTITY, "id", new QFilter("datamodel", "=", DataModelPresetEnum.T_EPM_VOUCHER.getId()).and("field", "in", fields).toArray())
                .forEach(row -> ids.add(row.getString("id")));
        return ids;
    }

    /** The names of the referenced rows of the numbers, by number; a number no row has is left out. */
    public static Map<String, String> qryRefShowNameMulti(EPDMDataModelPreset preset, Set<String> numbers) {
        Map<String, String> names = new LinkedHashMap<>();
        if (preset == null || preset.getRef() == null || preset.getRef().isEmpty()) {
            return names;
        }
        QueryServiceHelper.query(preset.getRef(), "number,name", new QFilter("number", "in", numbers).toArray())
                .forEach(row -> names.put(row.getString("number"), row.getString("name")));
        return names;
    }

    /** The entity a field of the model refers to (an Entityobject preset), else the default. */
    public static String getColumnEntityType(DataModelPresetEnum model, String field, String defaultEntity) {
        EPDMDataModelPreset preset = queryPreset(model.getId(), field);
        return preset != null && "Entityobject".equals(preset.getRefType()) && preset.getRef() != null && !preset.getRef().isEmpty()
                ? preset.getRef() : defaultEntity;
    }

    /**
     * A preset (a row of epdm_dm_preset) that refers to another data model opens the selection list of
     * that model's rows, called back with the action; answers whether it did (other references are the
     * caller's).
     */
    public static boolean showRefValueDataModel(AbstractFormPlugin plugin, DynamicObject preset, String actionId) {
        if (!"Datamodel".equals(preset.getString("reftype")) || preset.getString("ref") == null || preset.getString("ref").isEmpty()) {
            return false;
        }
        ListShowParameter showParameter = showRefValueF7(plugin.getView(), preset.getString("ref"), preset.getString("reftype"), null);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(showParameter);
        return true;
    }
}
