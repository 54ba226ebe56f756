package kd.epm.epdm.business.datamodel.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.common.constant.EPDMCatalogConstant;

/**
 * Data models (epdm_dm {id, number, name, type, catalog, entity, table, fields: [{field, name, datatype, isrequired,
 * isprimarykey}], srcappnum, model}) and their database tables (named by their "table", else by their numbers),
 * and their catalogs (iscx_catalog {number, name, parent, type, long_number, priority}).
 */
public class DataModelServiceHelper {

    private static final DataModelServiceHelper INSTANCE = new DataModelServiceHelper();

    private static final DBRoute ROUTE = new DBRoute("epm");

    /** The data models the model list does not show: the consolidation app's data, which only collections write. */
    public static final Long[] CkFilterEntity = {DataModelPresetEnum.T_BCM_MDDATA.getId()};

    public static DataModelServiceHelper get() {
        return INSTANCE;
    }

    /** The columns of a database table, lower case; empty when there is no such table. */
    public Set<String> queryTableColumns(String table) {
        Set<String> columns = new LinkedHashSet<>();
        for (Map<String, Object> row : DB.query(ROUTE, "select column_name from information_schema.columns where table_name = ?",
                new Object[]{table.toUpperCase(Locale.ROOT)}, DB::rows)) {
            columns.add(((String) row.get("column_name")).toLowerCase(Locale.ROOT));
        }
        return columns;
    }

    /** The columns of a database table, lower case, each with its data type as the app names it (varchar, decimal, int, ...); empty when there is no such table. */
    public Map<String, String> queryTableColumnTypes(String table) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (Map<String, Object> row : DB.query(ROUTE, "select column_name, data_type from information_schema.columns where table_name = ? order by ordinal_position",
                new Object[]{table.toUpperCase(Locale.ROOT)}, DB::rows)) {
            String type = ((String) row.get("data_type")).toLowerCase(Locale.ROOT);
            columns.put(((String) row.get("column_name")).toLowerCase(Locale.ROOT), type.contains("char") ? "varchar"
                    : "numeric".equals(type) || type.startsWith("decimal") ? "decimal" : "integer".equals(type) ? "int" : type);
        }
        return columns;
    }

    /** The database table of a data model: its table, or the one named by its number when it names none. */
    public String getTableName(DynamicObject model) {
        String table = model.getString("table");
        return table == null || table.isEmpty() ? model.getString("number") : table;
    }

    /** The app's data models: those in catalogs under its root. */
    public QFilter getEPMFilter() {
        return new QFilter("catalog.long_number", "like", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%");
    }

    /** The data models that are data tables. */
    public QFilter getDataTableFilter() {
        return new QFilter("type", "=", ResourceTypeEnum.DataTable.getNumber());
    }

    /** Whether a catalog the product ships may be edited: not one of its preset catalogs (by the last part of its long number). */
    public boolean isModifyCatalogPreset(String longNumber) {
        String number = longNumber == null ? "" : longNumber.substring(longNumber.lastIndexOf('.') + 1);
        return !CataLogPresetEnum.allNumbers().contains(number);
    }

    /** The priority of a catalog: its own when it is stored, else one after the highest. */
    public int getCatalogPriority(Long catalogId) {
        DynamicObject catalog = catalogId == null ? null : QueryServiceHelper.queryOne("iscx_catalog", "priority", new QFilter("id", "=", catalogId).toArray());
        if (catalog != null) {
            return catalog.getInt("priority");
        }
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query("iscx_catalog", "priority", null)) {
            max = Math.max(max, row.getInt("priority"));
        }
        return max + 1;
    }

    /** Refuses an empty name, or one another catalog under the same parent has. */
    public void checkCatalogName(Long catalogId, Long parentId, String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请填写模型集名称。", "DataModelServiceHelper_4", "epm-epdm-business"));
        }
        QFilter filter = new QFilter("parent", "=", parentId).and("name", "=", name.trim());
        if (catalogId != null) {
            filter.and("id", "<>", catalogId);
        }
        if (QueryServiceHelper.exists("iscx_catalog", filter.toArray())) {
            throw new KDBizException(String.format(ResManager.loadKDString("模型集名称“%s”已存在。", "DataModelServiceHelper_5", "epm-epdm-business"), name.trim()));
        }
    }

    /** The fields the data model has on the integration platform: {id, field, label, data_type, ...} each. */
    public List<Map<String, Object>> getIscModelFields(Object dataModel) {
        List<Map<String, Object>> fields = new ArrayList<>();
        getDataModelFields(dataModel).forEach(field -> fields.add((JSONObject) field));
        return fields;
    }

    /** The data models of the type, of the app's model (srcappnum, model) when given. */
    public QFilter getDataModelQfilterByAppModel(ResourceTypeEnum type, String srcAppNum, Long modelId) {
        QFilter filter = new QFilter("type", "=", type.getNumber());
        if (srcAppNum != null) {
            filter.and("srcappnum", "=", srcAppNum);
        }
        if (modelId != null) {
            filter.and("model", "=", modelId);
        }
        return filter;
    }

    /** The ids of the data models of the types, of the app's model when given. */
    public Collection<Long> getDataModelIdByAppModel(String srcAppNum, Long modelId, ResourceTypeEnum... types) {
        List<Long> ids = new ArrayList<>();
        for (ResourceTypeEnum type : types) {
            QueryServiceHelper.query("epdm_dm", "id", getDataModelQfilterByAppModel(type, srcAppNum, modelId).toArray()).forEach(row -> ids.add(row.getLong("id")));
        }
        return ids;
    }

    /** Refuses a data model that is unknown or whose table is not in the database. */
    public void checkTableExist(Long datamodelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(datamodelId, "epdm_dm");
        if (model == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据模型%s不存在。", "DataModelServiceHelper_1", "epm-epdm-business"), datamodelId));
        }
        if (queryTableColumns(getTableName(model)).isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据模型“%s”的数据表不存在。", "DataModelServiceHelper_2", "epm-epdm-business"), model.getString("name")));
        }
    }

    /** The id of the root of the data model tree (and of the other trees of ETL tasks), which filters nothing. */
    public static final String TREE_ROOT_ID = "2002574111513845493";

    /** The data model of the id, or null. */
    public DynamicObject queryDataModel(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, "epdm_dm");
    }

    /** The fields of a data model (its id or data object): [{id, field, label, data_type, data_len (its preset's length), is_required, is_primary_key}]. */
    public JSONArray getDataModelFields(Object dataModel) {
        Object id = dataModel instanceof DynamicObject ? ((DynamicObject) dataModel).getPkValue() : dataModel;
        DynamicObject model = id == null ? null : queryDataModel(D.l(id));
        JSONArray fields = new JSONArray();
        if (model == null) {
            return fields;
        }
        Map<String, Integer> lengths = new LinkedHashMap<>();
        DataModelPresetHelper.queryPreset(model.getLong("id")).forEach(preset -> lengths.put(preset.getString("field"), preset.getInt("datalen")));
        for (DynamicObject row : model.getDynamicObjectCollection("fields")) {
            JSONObject field = new JSONObject(true);
            field.put("id", row.getPkValue());
            field.put("field", row.getString("field"));
            field.put("label", row.getString("name"));
            field.put("data_type", row.getString("datatype"));
            field.put("data_len", lengths.getOrDefault(row.getString("field"), 0));
            field.put("is_required", row.getBoolean("isrequired"));
            field.put("is_primary_key", row.getBoolean("isprimarykey"));
            fields.add(field);
        }
        return fields;
    }

    /** The fields of the data model {id, field, name, datatype} as field infos. */
    public List<kd.epm.epdm.business.di.membermap.model.FieldInfo> getDataModelFieldInfo(Long dataModelId) {
        List<kd.epm.epdm.business.di.membermap.model.FieldInfo> fields = new ArrayList<>();
        getDataModelFields(dataModelId).forEach(field -> {
            JSONObject row = (JSONObject) field;
            fields.add(new kd.epm.epdm.business.di.membermap.model.FieldInfo(D.l(row.get("id")), row.getString("field"), row.getString("label"), row.getString("data_type")));
        });
        return fields;
    }

    /** The name of each field of the data model, by field. */
    public Map<String, String> getLabelMappingById(Object dataModelId) {
        Map<String, String> labels = new LinkedHashMap<>();
        getDataModelFields(dataModelId).forEach(field -> labels.put(((JSONObject) field).getString("field"), ((JSONObject) field).getString("label")));
        return labels;
    }

    /** The entry rows whose label is empty take the name of their field. */
    public void autoFillDataModelLabel(Map<String, String> labels, IFormView view, IDataModel model, String entry, String fieldKey, String labelKey) {
        for (DynamicObject row : model.getEntryEntity(entry)) {
            String label = labels.get(row.getString(fieldKey));
            if (D.s(row.get(labelKey)).isEmpty() && label != null) {
                row.set(labelKey, label);
            }
        }
        view.updateView(entry);
    }

    /** The tree of data models by their catalogs (iscx_catalog {parent}), under a root that filters nothing. */
    public void initDataModelTree(TreeView treeView, String focusId) {
        initDataModelTree(treeView, focusId, true);
    }

    /** The same tree; without the models when not asked for, only their catalogs. */
    public void initDataModelTree(TreeView treeView, String focusId, boolean withModels) {
        new AbstractTreeBuilder<Object>(null) {
            @Override
            protected TreeNode buildRoot() {
                TreeNode root = new TreeNode("", TREE_ROOT_ID, ResManager.loadKDString("全部", "DataModelServiceHelper_3", "epm-epdm-business"));
                Map<String, TreeNode> catalogs = new LinkedHashMap<>();
                for (DynamicObject catalog : QueryServiceHelper.query("iscx_catalog", "id,parent,name", null, "id")) {
                    catalogs.put(catalog.getString("id"), new TreeNode(catalog.getString("parent"), catalog.getString("id"), catalog.getString("name")));
                }
                List<TreeNode> nodes = new ArrayList<>(catalogs.values());
                for (DynamicObject model : withModels ? QueryServiceHelper.query("epdm_dm", "id,catalog,name", null, "id") : new DynamicObjectCollection()) {
                    nodes.add(new TreeNode(model.getString("catalog"), model.getString("id"), model.getString("name")));
                }
                for (TreeNode node : nodes) {
                    TreeNode parent = catalogs.get(node.getParentid());
                    if (parent == null) {
                        node.setParentid(TREE_ROOT_ID);
                        root.addChild(node);
                    } else {
                        parent.addChild(node);
                    }
                }
                return root;
            }

            @Override
            protected String getFocusTreeId() {
                return focusId;
            }
        }.buildTree(treeView);
    }

    /** Whether the data model is an entity (of the resource type dataentity). */
    public boolean isEntityModel(Long dataModelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epdm_dm", "type", new QFilter("id", "=", dataModelId).toArray());
        return model != null && ResourceTypeEnum.DataEntity.getNumber().equals(model.getString("type"));
    }

    /** The business extension of a data model (epdm_dm_bizext {datamodel, app, model, bizmodel}): its app's model and business model, or null. */
    public MDModel queryDataModelBizExt(Long dataModelId) {
        DynamicObject ext = QueryServiceHelper.queryOne("epdm_dm_bizext", "app,model,model.number,bizmodel,bizmodel.number",
                new QFilter("datamodel", "=", dataModelId).toArray());
        return ext == null ? null : new MDModel(ext.getString("app"), ext.getLong("model"), ext.getString("model.number"),
                ext.getLong("bizmodel") == 0L ? null : ext.getLong("bizmodel"), ext.getString("bizmodel.number"));
    }

    /** The business extension of a data model's main model (the model its versions share). */
    public MDModel queryDataModelBizExtByPreModel(Long dataModelId) {
        return queryDataModelBizExt(DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(dataModelId)).getOrDefault(dataModelId, dataModelId));
    }
}
