package kd.epm.epdm.business.di.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

/**
 * Reads the rows of a scheme's run: its imported rows (step1, the scheme's middle table, keyed by its
 * primary key other than fexecuteid) or its converted and exported rows (step2 and step3, the level
 * table, keyed by fidnew), all of the run (fexecuteid); the keys first, then the rows of a batch of keys.
 */
public class DIDataQueryService {

    private static final String EXECUTE_ID = "fexecuteid";

    /**
     * The columns shown of the table (all but fexecuteid): those of the dimensions first, then those of
     * the metrics (a metric's column, with "_s", "_t" or "_sum" after it).
     */
    public List<String> getColumnNames(DBRoute route, String curStep, Long executeId, String table, Map<String, Object> metricMap) {
        Collection<?> metrics = metricMap == null || !(metricMap.get("metric") instanceof Collection) ? new ArrayList<>() : (Collection<?>) metricMap.get("metric");
        List<String> dims = new ArrayList<>();
        List<String> measures = new ArrayList<>();
        for (String column : DB.getColumnNames(route, table)) {
            if (EXECUTE_ID.equals(column)) {
                continue;
            }
            String bare = column.replaceAll("(_sum)?(_s|_t)?$", "");
            (metrics.stream().anyMatch(metric -> ("f" + metric).equalsIgnoreCase(bare)) ? measures : dims).add(column);
        }
        dims.addAll(measures);
        return dims;
    }

    /** The keys of the run's rows of the step, with the condition of SQL given. */
    public BizTableRequest buildDataSqlBatchBy(DBRoute route, String curStep, String extendsTable, String extendsTableCp, long executeId, String otherFilter,
                                               Map<String, Object> metricMap) {
        String table = table(curStep, extendsTable, extendsTableCp);
        BizTableRequest request = new BizTableRequest(table, route.getRouteKey(), otherFilter);
        String key = key(route, curStep, table);
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>();
        selects.add(new BizDataModelRequest.SelectField(key, key));
        request.setSelects(selects);
        request.getFilters().add(new QFilter(EXECUTE_ID, "=", executeId));
        return request;
    }

    /** The run's rows of the step whose keys are given. */
    public BizTableRequest buildDataSql(DBRoute route, String curStep, String extendsTable, String extendsTableCp, Long executeId, Set<Long> keys,
                                        Map<String, Object> metricMap) {
        String table = table(curStep, extendsTable, extendsTableCp);
        BizTableRequest request = new BizTableRequest(table, route.getRouteKey(), null);
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>();
        for (String column : getColumnNames(route, curStep, executeId, table, metricMap)) {
            selects.add(new BizDataModelRequest.SelectField(column, column));
        }
        request.setSelects(selects);
        request.getFilters().add(new QFilter(EXECUTE_ID, "=", executeId));
        request.getFilters().add(new QFilter(key(route, curStep, table), "in", new ArrayList<>(keys)));
        return request;
    }

    public DataSet queryData(BizTableRequest request) {
        return DIIntegrationUtil.getDataSetByRequest(request, "queryData");
    }

    private static String table(String curStep, String extendsTable, String extendsTableCp) {
        return "step1".equals(curStep) ? extendsTable : extendsTableCp;
    }

    /** The key of the step's rows: fidnew of converted rows, else the middle table's primary key. */
    private static String key(DBRoute route, String curStep, String table) {
        if (!"step1".equals(curStep)) {
            return "fidnew";
        }
        return DIIntegrationUtil.getPrimaryKeys(route, table).stream().filter(key -> !EXECUTE_ID.equals(key)).findFirst().orElse("fid");
    }
}
