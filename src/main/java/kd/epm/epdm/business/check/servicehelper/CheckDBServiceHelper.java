package kd.epm.epdm.business.check.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.ddl.IFormRouteBean;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * The rows of a scenario's models, read and written through the form of each model's route.
 */
public class CheckDBServiceHelper {

    private static final int BATCH = 1000;

    /** Whether the scenario's check records are read as the ORM reads a bill ("orm" route, or no route). */
    public static boolean isOrmDBType(long sceneId) {
        String dbType = CheckSceneServiceHelper.loadSceneRoute(sceneId).getCheckSumReportFormRouteBean().getDbType();
        return dbType == null || "orm".equals(dbType);
    }

    public static IFormRouteBean searchFormRouteBean(SceneRouteBean routes, CheckMainModelTypeEnum type) {
        return routes.getRoute(type);
    }

    /** The form of the model's route, or null when it has none. */
    private static String formOf(long sceneId, CheckMainModelTypeEnum type) {
        String formNum = CheckSceneServiceHelper.loadSceneRoute(sceneId).getRoute(type).getFormNum();
        return StringUtils.isEmpty(formNum) ? null : formNum;
    }

    /** Whether a row of the model passes the filters; a model without a route has none. */
    public static boolean exists(long sceneId, CheckMainModelTypeEnum type, QFilter... filters) {
        String form = formOf(sceneId, type);
        return form != null && QueryServiceHelper.exists(form, filters);
    }

    /** The rows of the query; a query naming no fields reads all fields of the model's form. */
    public static DataSet queryDataSet(CheckBizModelQueryParam param) {
        String form = formOf(param.getSceneId(), param.getModelType());
        Set<String> fields = new LinkedHashSet<>(param.getSelectFieldKeys());
        if (form != null && fields.isEmpty()) {
            fields.add("id");
            MetadataServiceHelper.getDataEntityType(form).getProperties().forEach(property -> fields.add(property.getName()));
        }
        return form == null ? new DataSet(new ArrayList<>()) : QueryServiceHelper.queryDataSet("CheckDBServiceHelper.queryDataSet", form,
                String.join(",", fields), param.getFilters().toArray(new QFilter[0]), param.getOrderBy());
    }

    /** The rows as data objects of the model's form, their basedata fields holding the referred rows. */
    public static DynamicObjectCollection load(CheckBizModelQueryParam param) {
        String form = formOf(param.getSceneId(), param.getModelType());
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (form != null) {
            rows.addAll(Arrays.asList(BusinessDataServiceHelper.load(form, String.join(",", param.getSelectFieldKeys()), param.getFilters().toArray(new QFilter[0]))));
        }
        return rows;
    }

    /** The first row of the query, or null. */
    public static Row queryOne(CheckBizModelQueryParam param) {
        List<Row> rows = query(param);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The rows of the query, each read by field. */
    public static List<Row> query(CheckBizModelQueryParam param) {
        List<Row> rows = new ArrayList<>();
        try (DataSet dataSet = queryDataSet(param)) {
            dataSet.forEachRemaining(rows::add);
        }
        return rows;
    }

    /** The rows whose field holds one of the values, queried a thousand values at a time, with the param's filters. */
    public static DataSet batchQueryDetailDataSet(String field, List<?> values, CheckBizModelQueryParam param) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Set<String> keys = new LinkedHashSet<>(param.getSelectFieldKeys());
        String form = formOf(param.getSceneId(), param.getModelType());
        if (form != null && keys.isEmpty()) {
            keys.add("id");
            MetadataServiceHelper.getDataEntityType(form).getProperties().forEach(property -> keys.add(property.getName()));
        }
        for (int start = 0; start < values.size(); start += BATCH) {
            CheckBizModelQueryParam batch = new CheckBizModelQueryParam(param.getSceneId(), param.getModelType());
            batch.setSelectFieldKeys(param.getSelectFieldKeys());
            batch.setOrderBy(param.getOrderBy());
            batch.getFilters().addAll(param.getFilters());
            batch.getFilters().add(new QFilter(field, "in", values.subList(start, Math.min(start + BATCH, values.size()))));
            for (Row row : query(batch)) {
                Map<String, Object> record = new LinkedHashMap<>();
                keys.forEach(key -> record.put(key, row.get(key)));
                rows.add(record);
            }
        }
        return new DataSet(rows);
    }

    /** Sets the values on the rows of the model passing the filters. */
    public static void update(CheckBizModelMultParam param, Map<String, Object> values, QFilter... filters) {
        String form = formOf(param.getSceneId(), param.getModelType());
        if (form == null) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(form, String.join(",", values.keySet()), filters);
        for (DynamicObject row : rows) {
            values.forEach(row::set);
        }
        SaveServiceHelper.save(rows);
    }

    /** Deletes the rows of the model passing the filters. */
    public static void delete(CheckBizModelMultParam param, List<EPDMFilter> filters) {
        String form = formOf(param.getSceneId(), param.getModelType());
        if (form != null) {
            DeleteServiceHelper.delete(form, filters.stream().map(EPDMFilter::toQFilter).toArray(QFilter[]::new));
        }
    }

    /** Stores a row of the model (a new one when it has no id); returns its id. */
    public static Object save(long sceneId, CheckMainModelTypeEnum type, Map<String, Object> values) {
        String form = formOf(sceneId, type);
        DynamicObject[] stored = values.get("id") == null ? new DynamicObject[0]
                : BusinessDataServiceHelper.load(form, String.join(",", values.keySet()), new QFilter("id", "=", values.get("id")).toArray());
        DynamicObject row = stored.length > 0 ? stored[0] : BusinessDataServiceHelper.newDynamicObject(form);
        values.forEach(row::set);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row.getPkValue();
    }

    public static List<Object> queryPrimaryKeys(long sceneId, CheckMainModelTypeEnum type, List<QFilter> filters) {
        String form = formOf(sceneId, type);
        return form == null ? new ArrayList<>() : QueryServiceHelper.queryPrimaryKeys(form, filters.toArray(new QFilter[0]), null, -1);
    }

    /** The rows of a data set as data objects of the form, with the fields given; a basedata field holds the referred row. */
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet dataSet, String formId, Set<String> fields) {
        DynamicObjectCollection rows = new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType(formId), null);
        for (Row row : dataSet) {
            DynamicObject object = new DynamicObject(rows.getDynamicObjectType());
            fields.forEach(field -> {
                IDataEntityProperty property = rows.getDynamicObjectType().getProperty(field);
                object.set(field, property instanceof BasedataProp && row.get(field) != null
                        ? BusinessDataServiceHelper.loadSingle(row.get(field), ((BasedataProp) property).getBaseEntityId()) : row.get(field));
            });
            rows.add(object);
        }
        return rows;
    }
}
