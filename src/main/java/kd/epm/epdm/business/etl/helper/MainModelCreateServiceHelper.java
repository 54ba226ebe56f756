package kd.epm.epdm.business.etl.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.datamodel.helper.ResEditorUtil;
import kd.epm.epdm.common.enums.DataModelPresetFieldTypeEnum;

/**
 * The data models as the app keeps them: a row of epdm_dm {number, name, type, catalog, table, biz, remark,
 * sql, sqltag, databaselink, tableexists, fields} (the model is also its own resource on the integration
 * platform, iscx_resource, whose "fields" are the fields it has there: {field, name, datatype, isrequired,
 * isprimarykey}) and the app's description of each field, a row of epdm_dm_preset {datamodel, mainmodel,
 * type, field, content, datatype, datalen, required, isprimary, isunique, label, ispreset, dseq}.
 */
public class MainModelCreateServiceHelper {

    private static final String MODEL = "epdm_dm";

    private static final String PRESET = "epdm_dm_preset";

    /** The suffix of the names of the tables of the account's database: none, the database is this account's alone. */
    public static String getTableNameSuffix() {
        return "";
    }

    /** The data model of the number, or null. */
    public static DynamicObject getDataModel(String number) {
        return BusinessDataServiceHelper.loadSingle(MODEL, "id,number,name", new QFilter("number", "=", number).toArray());
    }

    /** What a data table model is saved from: its number, name, table, catalog, remark and fields (the rows of the form's entry). */
    public static Map<String, Object> fillTableInfo(String number, Object name, String table, long catalogId, String remark, DynamicObjectCollection entries) {
        Map<String, Object> infos = info(ResourceTypeEnum.DataTable, number, name, catalogId, remark);
        infos.put("table", table);
        List<Map<String, Object>> fields = new ArrayList<>();
        for (DynamicObject entry : entries) {
            Map<String, Object> field = new LinkedHashMap<>();
            for (String key : new String[]{"field", "content", "datatype", "datalen", "required", "isprimary", "label", "type", "ispreset"}) {
                field.put(key, entry.get(key));
            }
            field.put("isunique", "unique".equals(entry.getString("isunique")));
            fields.add(field);
        }
        infos.put("fields", fields);
        return infos;
    }

    /** What a data view model is saved from: its number, name, catalog, remark, SQL and fields (rows {field, label, data_type, ...}). */
    public static Map<String, Object> fillViewInfo(String number, Object name, long catalogId, String remark, String sql, String sqlTag, DynamicObjectCollection entries) {
        Map<String, Object> infos = info(ResourceTypeEnum.DataView, number, name, catalogId, remark);
        infos.put("sql", sql);
        infos.put("sqltag", sqlTag);
        infos.put("fields", viewFields(entries));
        return infos;
    }

    private static Map<String, Object> info(ResourceTypeEnum type, String number, Object name, long catalogId, String remark) {
        Map<String, Object> infos = new HashMap<>(16);
        infos.put("type", type.getNumber());
        infos.put("number", number);
        infos.put("name", text(name));
        infos.put("catalog", catalogId);
        infos.put("remark", remark);
        infos.put("biz", AppTypeEnum.EPDM.getAppNum());
        return infos;
    }

    private static List<Map<String, Object>> viewFields(DynamicObjectCollection entries) {
        List<Map<String, Object>> fields = new ArrayList<>();
        for (DynamicObject entry : entries) {
            Map<String, Object> field = new LinkedHashMap<>();
            field.put("field", entry.getString("field"));
            field.put("content", entry.getString("label"));
            field.put("datatype", entry.getString("data_type"));
            field.put("required", entry.getBoolean("is_required"));
            field.put("isprimary", entry.getBoolean("is_primary_key"));
            field.put("type", DataModelPresetFieldTypeEnum.IT.name());
            fields.add(field);
        }
        return fields;
    }

    /** Saves a new data model of what fillTableInfo or fillViewInfo gave, under the id "resMainId" (when not 0), with its presets. */
    public static void saveModel(Map<String, Object> infos) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject(MODEL);
        Object id = infos.get("resMainId");
        if (id != null && ((Number) id).longValue() != 0L) {
            model.set("id", id);
        }
        for (String key : new String[]{"type", "number", "name", "catalog", "remark", "biz", "table", "sql", "sqltag"}) {
            if (infos.containsKey(key)) {
                model.set(key, infos.get(key));
            }
        }
        List<Map<String, Object>> fields = (List<Map<String, Object>>) infos.get("fields");
        setFields(model, fields);
        SaveServiceHelper.save(new DynamicObject[]{model});
        savePresets(model.getLong("id"), fields);
    }

    /** Changes a data table model: its name, table, catalog, remark and presets. */
    public static void updateModel(long modelId, Object name, String table, DynamicObject catalog, String remark, DynamicObjectCollection entries, Long resMainId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, MODEL);
        model.set("name", text(name));
        model.set("table", table);
        model.set("catalog", catalog == null ? null : catalog.getPkValue());
        model.set("remark", remark);
        SaveServiceHelper.save(new DynamicObject[]{model});
        savePresets(modelId, (List<Map<String, Object>>) fillTableInfo(null, name, table, 0L, remark, entries).get("fields"));
    }

    /** Changes a data view model: its name, catalog, remark, fields and presets (the view's resource is the row of the id). */
    public static void updateView(long modelId, long resourceId, Object name, DynamicObject catalog, String remark, DynamicObjectCollection entries) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, MODEL);
        model.set("name", text(name));
        model.set("catalog", catalog == null ? null : catalog.getPkValue());
        model.set("remark", remark);
        List<Map<String, Object>> fields = viewFields(entries);
        setFields(model, fields);
        SaveServiceHelper.save(new DynamicObject[]{model});
        savePresets(modelId, fields);
    }

    /**
     * The data table model is taken onto the integration platform: its resource (the model's row, new under
     * resMainId or the stored one resourceId) gets the fields of the entries and the app it is for; with
     * ddl, its table is made at once (else the DDL of the model makes it).
     */
    public static void iscReverse(boolean isNew, String table, Object name, DynamicObject catalog, String remark, DynamicObjectCollection entries,
                                  Long resMainId, boolean ddl, String sourceApp, long resourceId) {
        DynamicObject resource = BusinessDataServiceHelper.loadSingle(isNew ? resMainId : resourceId, "iscx_resource");
        setFields(resource, (List<Map<String, Object>>) fillTableInfo(null, name, table, 0L, remark, entries).get("fields"));
        resource.set("source_app", sourceApp);
        resource.set("details_tag", JSON.toJSONString(new Object[]{Collections.singletonMap("field", table)}));
        SaveServiceHelper.save(new DynamicObject[]{resource});
        if (ddl) {
            ResEditorUtil.buildResModel(BusinessDataServiceHelper.loadSingle(resource.get("databaselink_id"), "isc_database_link"),
                    Collections.singletonList(resource.getString("number")), null);
        }
    }

    /**
     * A data model taken in from its table (over the link): its fields become the table's columns (a field
     * keeps its name), and each field without a preset gets one, unless the model is a preset one.
     */
    public static void saveEpdmDataModelFromIscx(DynamicObject model, boolean updateStructure, String databaselink, boolean isPreset) {
        DynamicObject link = QueryServiceHelper.queryOne("isc_database_link", "id", new QFilter("number", "=", databaselink).toArray());
        model.set("databaselink", link == null ? null : link.getLong("id"));
        model.set("tableexists", true);
        model.set("details_tag", JSON.toJSONString(new Object[]{Collections.singletonMap("field", DataModelServiceHelper.get().getTableName(model))}));
        Map<String, String> names = new HashMap<>(16);
        model.getDynamicObjectCollection("fields").forEach(field -> names.put(field.getString("field"), field.getString("name")));
        if (updateStructure) {
            List<Map<String, Object>> fields = new ArrayList<>();
            DataModelServiceHelper.get().queryTableColumnTypes(DataModelServiceHelper.get().getTableName(model)).forEach((column, type) -> {
                Map<String, Object> field = new LinkedHashMap<>();
                field.put("field", column);
                field.put("content", names.getOrDefault(column, column));
                field.put("datatype", type);
                field.put("type", DataModelPresetFieldTypeEnum.IT.name());
                fields.add(field);
            });
            setFields(model, fields);
            if (!isPreset) {
                Set<String> preset = new HashSet<>();
                QueryServiceHelper.query(PRESET, "field", new QFilter("datamodel", "=", model.getPkValue()).toArray()).forEach(row -> preset.add(row.getString("field")));
                List<DynamicObject> added = new ArrayList<>();
                for (Map<String, Object> field : fields) {
                    if (!preset.contains(field.get("field"))) {
                        added.add(preset(model.getLong("id"), field, added.size() + preset.size()));
                    }
                }
                SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{model});
    }

    /** The data model of a resource of an entity: its presets are the details' fields. */
    public static void saveEntityModel(String number, Map<String, ?> name, long resourceId, long catalogId, String remark, Map<String, Object> details) {
        savePresets(resourceId, detailFields(details));
    }

    /** Changes the data model of a resource of an entity: its name, catalog, remark and presets. */
    public static void updateEntityModel(long modelId, Map<String, ?> name, DynamicObject catalog, String remark, Map<String, Object> details, long resourceId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, MODEL);
        model.set("name", text(name));
        model.set("catalog", catalog == null ? null : catalog.getPkValue());
        model.set("remark", remark);
        SaveServiceHelper.save(new DynamicObject[]{model});
        savePresets(modelId, detailFields(details));
    }

    private static List<Map<String, Object>> detailFields(Map<String, Object> details) {
        List<Map<String, Object>> fields = new ArrayList<>();
        Object list = details.get("fields");
        for (Object item : list instanceof List ? (List<?>) list : Collections.emptyList()) {
            Map<?, ?> detail = (Map<?, ?>) item;
            Map<String, Object> field = new LinkedHashMap<>();
            field.put("field", detail.get("field"));
            field.put("content", detail.get("label"));
            field.put("datatype", detail.get("data_type"));
            field.put("type", DataModelPresetFieldTypeEnum.IT.name());
            fields.add(field);
        }
        return fields;
    }

    /** A ClickHouse link of the number is stored (numbered so, of the type KD_ClickHouse); empty when done. */
    public static Optional<String> createDBLinkByClickHouse(String linkNumber) {
        if (!QueryServiceHelper.exists("isc_database_link", new QFilter("number", "=", linkNumber).toArray())) {
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
            link.set("number", linkNumber);
            link.set("name", linkNumber);
            link.set("database_type", "KD_ClickHouse");
            SaveServiceHelper.save(new DynamicObject[]{link});
        }
        return Optional.empty();
    }

    /** Whether the table of the preset data model is in the database. */
    public static boolean tableExistByClickHouse(Long presetId, String linkNumber) {
        return !DataModelServiceHelper.get().queryTableColumns(DataModelPresetEnum.getDataModelPreset(presetId).getNumber()).isEmpty();
    }

    /** Makes the table of the preset data model over the link. */
    public static void createTableByClickHouse(Long presetId, String linkNumber) {
        DynamicObject link = BusinessDataServiceHelper.loadSingle("isc_database_link", "id,number", new QFilter("number", "=", linkNumber).toArray());
        ResEditorUtil.buildResModel(link, Collections.singletonList(DataModelPresetEnum.getDataModelPreset(presetId).getNumber()), null);
    }

    /** The model's fields on the integration platform become the given ones. */
    private static void setFields(DynamicObject model, List<Map<String, Object>> fields) {
        DynamicObjectCollection rows = model.getDynamicObjectCollection("fields");
        rows.clear();
        for (Map<String, Object> field : fields) {
            DynamicObject row = rows.addNew();
            row.set("field", field.get("field"));
            row.set("name", field.get("content"));
            row.set("datatype", field.get("datatype"));
            row.set("isrequired", field.get("required"));
            row.set("isprimarykey", field.get("isprimary"));
        }
    }

    /** The presets of the model become those of the fields, in order. */
    private static void savePresets(long modelId, List<Map<String, Object>> fields) {
        DeleteServiceHelper.delete(PRESET, new QFilter("datamodel", "=", modelId).toArray());
        List<DynamicObject> presets = new ArrayList<>();
        for (Map<String, Object> field : fields) {
            presets.add(preset(modelId, field, presets.size()));
        }
        SaveServiceHelper.save(presets.toArray(new DynamicObject[0]));
    }

    private static DynamicObject preset(long modelId, Map<String, Object> field, int seq) {
        DynamicObject preset = BusinessDataServiceHelper.newDynamicObject(PRESET);
        preset.set("datamodel", modelId);
        preset.set("mainmodel", modelId);
        field.forEach(preset::set);
        preset.set("dseq", seq);
        return preset;
    }

    /** The text of a name, which may be multi-language. */
    private static String text(Object name) {
        return name instanceof Map ? ResEditorUtil.localeText((Map<String, ?>) name) : name instanceof ILocaleString ? ((ILocaleString) name).getLocaleValue()
                : name == null ? null : name.toString();
    }
}
