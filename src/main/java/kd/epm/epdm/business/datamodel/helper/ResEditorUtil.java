package kd.epm.epdm.business.datamodel.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;

/**
 * The resource models of data models in the database of a link: a table per data model, named by its
 * table (else its number), with a column per field of the model; and the resources of the integration
 * platform (iscx_resource, which keeps the rows of epdm_dm: a data model is its own resource, with the
 * fields it has on the platform and its details, details_tag: a JSON array of its record).
 */
public class ResEditorUtil {

    private static final String NAME = "[A-Za-z][A-Za-z0-9_]*";

    /**
     * Makes the table of each data model (by number) that the link's database lacks, and adds the columns a
     * table lacks; answers {id} of each model. With a catalog, a table of a number no model has is taken in
     * as a new data table model of that catalog, its fields the table's columns (reverse engineering); a
     * number of neither a model nor a table answers {error}. Without a catalog, a number of no model is refused.
     */
    public static List<Map<String, Object>> buildResModel(DynamicObject link, List<String> dataModelNumbers, Long catalogId) {
        DBRoute route = new DBRoute(link.getString("number"));
        List<Map<String, Object>> response = new ArrayList<>();
        for (String number : dataModelNumbers) {
            DynamicObject model = BusinessDataServiceHelper.loadSingle("epdm_dm", "id,number,table,fields", new QFilter("number", "=", number).toArray());
            Map<String, Object> answer = new LinkedHashMap<>();
            response.add(answer);
            if (model == null && catalogId != null) {
                Map<String, String> columns = DataModelServiceHelper.get().queryTableColumnTypes(name(number));
                if (columns.isEmpty()) {
                    answer.put("error", String.format(ResManager.loadKDString("数据表%s不存在。", "ResEditorUtil_2", "epm-epdm-business"), number));
                } else {
                    answer.put("id", reverse(link, number, catalogId, columns));
                }
                continue;
            }
            if (model == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据模型%s不存在。", "DataModelServiceHelper_1", "epm-epdm-business"), number));
            }
            String table = name(DataModelServiceHelper.get().getTableName(model));
            Set<String> columns = DataModelServiceHelper.get().queryTableColumns(table);
            List<String> missing = new ArrayList<>();
            for (DynamicObject field : model.getDynamicObjectCollection("fields")) {
                String column = name(field.getString("field"));
                if (!columns.contains(column)) {
                    missing.add(column + " " + (DataModelFieldDataTypeEnum.isNumberType(field.getString("datatype")) ? "decimal(23,10)" : "varchar(255)"));
                }
            }
            if (columns.isEmpty() && !missing.isEmpty()) {
                DB.execute(route, "create table " + table + " (" + String.join(", ", missing) + ")", null);
            } else {
                for (String column : missing) {
                    DB.execute(route, "alter table " + table + " add column " + column, null);
                }
            }
            answer.put("id", model.getPkValue());
        }
        return response;
    }

    /** A new data table model of the catalog, taking in the table and its columns. */
    private static Object reverse(DynamicObject link, String table, Long catalogId, Map<String, String> columns) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epdm_dm");
        model.set("number", table);
        model.set("name", table);
        model.set("type", ResourceTypeEnum.DataTable.getNumber());
        model.set("catalog", catalogId);
        model.set("table", table);
        model.set("databaselink", link.getPkValue());
        model.set("tableexists", true);
        DynamicObjectCollection fields = model.getDynamicObjectCollection("fields");
        columns.forEach((column, type) -> {
            DynamicObject field = fields.addNew();
            field.set("field", column);
            field.set("name", column);
            field.set("datatype", type);
        });
        SaveServiceHelper.save(new DynamicObject[]{model});
        return model.getPkValue();
    }

    /** Makes a resource of the type on the integration platform (under params' customResId, when given); no number, or one taken, is refused. */
    public static long createResourceWithParam(String type, String number, Map<String, ?> name, String remark, DynamicObject catalog,
                                               Map<String, Object> details, Map<String, Object> params) {
        if (number == null || number.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请填写资源编码。", "ResEditorUtil_4", "epm-epdm-business"));
        }
        if (QueryServiceHelper.exists("iscx_resource", new QFilter("number", "=", number).toArray())) {
            throw new KDBizException(String.format(ResManager.loadKDString("资源编码%s已存在。", "ResEditorUtil_3", "epm-epdm-business"), number));
        }
        DynamicObject resource = BusinessDataServiceHelper.newDynamicObject("iscx_resource");
        if (params.get("customResId") != null) {
            resource.set("id", params.get("customResId"));
        }
        resource.set("type", type);
        resource.set("source_app", params.get("source_app"));
        write(resource, number, name, remark, catalog, details);
        return resource.getLong("id");
    }

    /** Changes a resource: its number, name, remark, catalog and details. */
    public static void updateResource(DynamicObject resource, String number, Map<String, ?> name, String remark, DynamicObject catalog, Map<String, Object> details) {
        write(BusinessDataServiceHelper.loadSingle(resource.getPkValue(), "iscx_resource"), number, name, remark, catalog, details);
    }

    /** Changes the resource of the id. */
    public static void updateResource(long id, String number, Map<String, ?> name, String remark, DynamicObject catalog, Map<String, Object> details) {
        write(BusinessDataServiceHelper.loadSingle(id, "iscx_resource"), number, name, remark, catalog, details);
    }

    /** Writes the resource, its fields (details' "fields": {field, label, data_type, is_required, is_primary_key}) too. */
    private static void write(DynamicObject resource, String number, Map<String, ?> name, String remark, DynamicObject catalog, Map<String, Object> details) {
        resource.set("number", number);
        resource.set("name", localeText(name));
        resource.set("remark", remark);
        resource.set("catalog", catalog == null ? null : catalog.getPkValue());
        resource.set("details_tag", JSON.toJSONString(new Object[]{details}));
        Object list = details.get("fields");
        if (list instanceof List) {
            DynamicObjectCollection fields = resource.getDynamicObjectCollection("fields");
            fields.clear();
            for (Object item : (List<?>) list) {
                Map<?, ?> detail = (Map<?, ?>) item;
                DynamicObject field = fields.addNew();
                field.set("field", detail.get("field"));
                field.set("name", detail.get("label"));
                field.set("datatype", detail.get("data_type"));
                field.set("isrequired", detail.get("is_required"));
                field.set("isprimarykey", detail.get("is_primary_key"));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{resource});
    }

    /** The text of a multi-language name in the language of the user (else its default, else any). */
    public static String localeText(Map<String, ?> name) {
        if (name == null) {
            return null;
        }
        if (name instanceof ILocaleString) {
            return ((ILocaleString) name).getLocaleValue();
        }
        Object text = name.get(Lang.get().name());
        text = text != null ? text : name.get("GLang");
        return text != null ? text.toString() : name.values().stream().filter(v -> v != null).map(Object::toString).findFirst().orElse(null);
    }

    /** A table or column name, lower case; anything but a plain name is refused. */
    private static String name(String name) {
        if (name == null || !name.matches(NAME)) {
            throw new KDBizException(String.format(ResManager.loadKDString("名称%s不合法。", "ResEditorUtil_1", "epm-epdm-business"), name));
        }
        return name.toLowerCase(Locale.ROOT);
    }
}
