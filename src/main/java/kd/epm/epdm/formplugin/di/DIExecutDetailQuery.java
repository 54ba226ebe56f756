/*
 * Supplies a batched detail report for one data-integration execution. queryBatchBy sets the batch
 * sizes and merges the table-header filters into a SQL condition string. It then asks the source
 * or target query service, chosen by isSrc, for the batch-level data set. query takes the ids in
 * the first column of the current batch's rows and fetches detail rows for just those ids.
 * getColumns builds the report columns from the same custom parameters, nesting step2 columns
 * under source and target groups; both query methods return a zero-row data set when executeId or
 * the batch ids are missing, and log then rethrow any failure.
 */
package kd.epm.epdm.formplugin.di;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epdm.business.di.service.DIDataQueryFactory;
import kd.epm.epdm.business.di.util.CollectionUtil;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.di.util.StringUtils;

/**
 * 自定义报表明细数据查询
 */
public class DIExecutDetailQuery extends AbstractReportListDataPlugin {

    /**
     * Table queried only to build a zero-row result in getEmptyDataSet; its fid column is the
     * single field of that result.
     */
    private static final String TEMP_TABLE = "t_epdm_discheme";
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, DIExecutDetailQuery.class);

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        try {
            Map<String, Object> customParam = reportQueryParam.getCustomParam();
            // A missing executeId means no execution is selected, so an empty data set is returned
            // before any SQL is built.
            String executeId = (String) customParam.get("executeId");
            if (executeId == null) {
                return getEmptyDataSet();
            }
            String database = (String) customParam.get("database");
            // All data queries run against the route named by the database parameter.
            DBRoute dataDBRoute = new DBRoute(database);
            //判断是第一步的明细还是第二步的明细
            String curStep = (String) customParam.get("curStep");
            // 源目标类型（Source，Target）
            String isSrc = (String) customParam.get("isSrc");
            String extendsTable = (String) customParam.get("extendstable");
            String extendsTableCp = (String) customParam.get("extendstable_cp");

            IReportBatchQueryInfo byBatchInfo = reportQueryParam.byBatchInfo();
            List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();

            // Each batch row's first column is read as a Long id; the set drops duplicates, and
            // 2000 is only an initial capacity, not a limit.
            Set<Long> matIdsOfCurrentBatch = new HashSet<>(2000);
            for (Row currentBatchRow : currentBatchRows) {
                Long matId = currentBatchRow.getLong(0);
                matIdsOfCurrentBatch.add(matId);
            }

            // With no ids in this batch there is nothing to restrict the SQL to, so an empty
            // result is returned instead.
            if (matIdsOfCurrentBatch.size() == 0) {
                return getEmptyDataSet();
            }
            Map<String,Object> metricMap = (Map<String, Object>) customParam.get("metric");
            // buildDataSql limits the detail SQL to this batch's ids together with the execution,
            // step, tables and metric settings, and queryData on the same kind of service runs it.
            BizTableRequest  dataSql = DIDataQueryFactory.getDataQueryService(isSrc).buildDataSql(dataDBRoute, curStep, extendsTable, extendsTableCp, Long.valueOf(executeId), matIdsOfCurrentBatch,metricMap);
            return DIDataQueryFactory.getDataQueryService(isSrc).queryData(dataSql);
        } catch (Throwable e) {
            log.error("query DataSet error:", e);
            throw e;
        }

    }

    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        try {
            Map<String, Object> customParam = queryParam.getCustomParam();
            String executeId = (String) customParam.get("executeId");
            if (executeId == null) {
                return getEmptyDataSet();
            }
            IReportBatchQueryInfo byBatchInfo = queryParam.byBatchInfo();
            // Rows are handed out 3000 per batch, and at most 50000 rows are kept cached.
            byBatchInfo.setCountPerBatch(3000);
            byBatchInfo.setMaxRowCountCached(50000);

            String database = (String) customParam.get("database");
            DBRoute dataDBRoute = new DBRoute(database);
            String curStep = (String) customParam.get("curStep");
            String isSrc = (String) customParam.get("isSrc"); // 源目标类型（Source，Target）
            String extendsTable = (String) customParam.get("extendstable");
            String extendsTableCp = (String) customParam.get("extendstable_cp");
            String otherFilter =(String) customParam.get("otherFilter");
            String clearFilter =(String) customParam.get("clearFilter");
            // A non-empty clearFilter skips the table-header filters entirely, so only the
            // otherFilter passed by the caller is used.
            if(StringUtils.isEmpty(clearFilter)){
                otherFilter =  getOtherFilterFromFilterInfo(queryParam.getFilter(),otherFilter,curStep,dataDBRoute,extendsTable,extendsTableCp);
            }

            Map<String,Object> metricMap = (Map<String, Object>) customParam.get("metric");
            // Unlike query, this builds SQL from the combined filter string rather than from a set
            // of ids; an executeId that is not a valid long throws NumberFormatException, which is
            // logged and rethrown.
            BizTableRequest  dataSql = DIDataQueryFactory.getDataQueryService(isSrc).buildDataSqlBatchBy(dataDBRoute, curStep, extendsTable, extendsTableCp, Long.parseLong(executeId), otherFilter, metricMap);
            return DIDataQueryFactory.getDataQueryService(isSrc).queryData(dataSql);
        } catch (Throwable e) {
            log.error("query DataSet error:", e);
            throw e;
        }
    }

    /**
     * The filter 1=2 is never true, so the result has the fid column and no rows, giving callers a
     * typed empty data set rather than null.
     */
    protected DataSet getEmptyDataSet() {
        BizTableRequest tableRequest = new BizTableRequest(TEMP_TABLE, "EPM.EPDM", null);
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>();
        BizDataModelRequest.SelectField field = new BizDataModelRequest.SelectField("fid", "fid");
        selects.add(field);
        List<QFilter> filters = new ArrayList<>();
        QFilter filter = QFilter.of("1=2");
        filters.add(filter);
        tableRequest.setSelects(selects);
        tableRequest.setFilters(filters);
        return DIIntegrationUtil.getDataSetByRequest(tableRequest, "getEmptyDataSet");
    }

    /**
     * Appends one condition per table-header filter item to otherFilter, or returns otherFilter
     * unchanged when there is no filter or no header items. Column names are checked against
     * extendstable for step1 and against the copy table for any other step. Example: otherFilter "
     * and fa='1'" plus an item fname LIKE x, with fname in the table, gives " and fa='1' and fname
     * like '%x%'".
     */
    private  String getOtherFilterFromFilterInfo(FilterInfo filter, String otherFilter, String curStep, DBRoute dataDBRoute, String extendsTable, String extendsTableCp) {
      if(filter == null){
            return otherFilter;
      }
      List<FilterItemInfo> tableHeadFilterItems = filter.getTableHeadFilterItems();
      if(CollectionUtil.isEmpty(tableHeadFilterItems)){
          return otherFilter;
      }
        Set<String> colSet = new HashSet<>();
        if ("step1".equals(curStep)) {
            addColSet(dataDBRoute, colSet, extendsTable);
        } else {
            addColSet(dataDBRoute, colSet,extendsTableCp);
        }
        StringBuilder sb = new StringBuilder();
        // A null otherFilter becomes an empty prefix, so the result may begin directly with " and
        // ".
        sb.append(otherFilter==null?"":otherFilter);
        for(FilterItemInfo filterItemInfo : tableHeadFilterItems){
           sb.append(getFilterStr(colSet,filterItemInfo.getPropName(),filterItemInfo.getCompareType(),filterItemInfo.getValue()));
        }
        return sb.toString();
  }

    /**
     * Names are lowercased before being added, so the later contains check only matches lowercase
     * property names.
     */
    protected void addColSet(DBRoute dataDBRoute, Set<String> colSet, String table) {
        List<String> columnNames = DB.getColumnNames(dataDBRoute, table);
        colSet.addAll(columnNames.stream().map(String::toLowerCase).collect(Collectors.toSet()));
    }

    private String getFilterStr(Set<String> colSet,String propName, String compareType, Object value) {
        // Items whose column is not in the table add nothing, so unknown names never reach the SQL
        // text.
        propName = getRealColumnName(propName);
        if(!colSet.contains(propName)){
            return "";
        }
        value = getRealValue(propName, value);
        String filterStr = "";
        // The switch is case-sensitive: "LIKE" matches anywhere, "lIKE" matches a prefix and
        // "like" matches a suffix. The two null checks ignore the value. Any unlisted compare type
        // leaves filterStr empty, so that item adds no condition.
        switch (compareType){
            case "LIKE":
               filterStr = " and "+ propName+" like '%"+escapeQuotes(value)+"%'"; //模糊查询值
                break;
            case "NOT LIKE":
               filterStr = " and "+ propName+" not like '%"+escapeQuotes(value)+"%'"; //不包含
                break;
            case "=":
                filterStr = " and "+ propName+" = '"+escapeQuotes(value)+"'"; //等于
                 break;
            case "<>":
                filterStr = " and "+ propName+" <> '"+escapeQuotes(value)+"'"; //不等于
                break;
            case "lIKE":
                filterStr = " and "+ propName+" like '"+escapeQuotes(value)+"%'";//右模糊
                break;
            case "like":
                filterStr = " and "+ propName+" like '%"+escapeQuotes(value)+"'";//左模糊
                break;
            case "ISNULL":
                filterStr = " and "+ propName+" is null";//为空
                break;
            case "NOTISNULL":
                filterStr = " and "+ propName+" is not null";//不为空
                break;
        }
        return filterStr;
    }

    // 转义单引号，防止过滤值拼接进SQL时被注入
    private static String escapeQuotes(Object value) {
        return value.toString().replace("'", "''");
    }

    /**
     * Turns a displayed status label back into its stored code. For fmatchingstatus the localized
     * failure and success labels become "0" and "1"; for folapstatus the no and yes labels become
     * "0" and "1". Any other column, or a label that matches neither, is returned unchanged.
     */
    private Object getRealValue(String propName, Object value) {
        if("fmatchingstatus".equals(propName)){
            if(ResManager.loadKDString("失败", "EPDMDIExecuteDetailPlugin_2", "epm-epml-formplugin")
                    .equals(value.toString())){
                return "0";
            }else if(ResManager.loadKDString("成功", "EPDMDIExecuteDetailPlugin_1", "epm-epml-formplugin")
            .equals(value.toString())){
                return "1";
            }
        }else if("folapstatus".equals(propName)){
            if(ResManager.loadKDString("否", "EPDMDIExecuteDetailPlugin_4", "epm-epml-formplugin")
                    .equals(value.toString())){
                return "0";
            }else if(ResManager.loadKDString("是", "EPDMDIExecuteDetailPlugin_3", "epm-epml-formplugin")
                    .equals(value.toString())){
                return "1";
            }
        }
        return  value;
    }

    /**
     * Maps a header field key of the form __name__rest to the column fname. Example: "__abc__x"
     * splits on "__" into ["", "abc", "x"]; length 3 exceeds 2, so the result is "fabc". Keys
     * without the prefix, or with fewer than three parts such as "__abc", are returned unchanged.
     */
    private String getRealColumnName(String columnName){
        if(columnName.startsWith("__")){
            String[] split = columnName.split("__");
            if(split.length>2){
                columnName ="f"+split[1];
            }
        }
        return columnName;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> list) throws Throwable {
        // The parent's columns are fetched and then cleared, so the list is rebuilt entirely from
        // the custom parameters.
        list = (List) super.getColumns(list);
        list.clear();
        Map<String, Object> customParam = this.getQueryParam().getCustomParam();
        String executeId = (String) customParam.get("executeId");
        if (executeId == null) {
            return list;
        }
        // Without executeId or columnNames the report gets no columns.
        List<String> columnNames = (List) customParam.get("columnNames");
        if (columnNames == null) {
            return list;
        }
        // Aliases are resolved first, so nameLable, fieldTypeMap and the money set are all looked
        // up by alias.
        columnNames = trunAs(columnNames);
        Map<String, String> nameLable = (Map) customParam.get("nameLable");
        String singlemetric = (String) customParam.get("money_attr");
        String step = (String) customParam.get("curStep"); // step1/step2
        Set<String> moneyAttrList = DIExecuteDetailPlugin.getMoneyAttrSet(singlemetric);
        final Map<String, String> fieldTypeMap = (Map)customParam.get("fieldTypeMap");

        ReportColumnGroup sourceGroup = null;
        ReportColumnGroup targetGroup = null;
        // In step2 the two group headers are placed first, at indices 0 and 1; columns ending in
        // _s and _t are later nested inside them.
        if ("step2".equals(step)) {
            sourceGroup = new ReportColumnGroup();
            sourceGroup.setCaption(new LocaleString(ResManager.loadKDString("数据源字段", "EPDMDIExecuteDetailPlugin_24", "epm-epml-formplugin")));
            sourceGroup.setFieldKey("sourceGroup");
            targetGroup = new ReportColumnGroup();
            targetGroup.setCaption(new LocaleString(ResManager.loadKDString("目标模型字段", "EPDMDIExecuteDetailPlugin_25", "epm-epml-formplugin")));
            targetGroup.setFieldKey("targetGroup");
            list.add(sourceGroup);
            list.add(targetGroup);
        }

        for (String columnName : columnNames) {
            //如果是金额类型,就是DecimalReportColumn
            if (moneyAttrList.contains(columnName)||isNumtype(columnName, fieldTypeMap) ) {
                DecimalReportColumn decimalColumn = new DecimalReportColumn();
                // Numeric columns get summary type 1, a scale of 9 and zeros shown.
                decimalColumn.setSummary(1);
                // In step1 the column for the scheme's single metric gets the fixed metric-value
                // caption; every other column uses its nameLable entry, or the column name when
                // there is none.
                if ("step1".equals(step) && columnName.equals("f" + singlemetric)) {
                    decimalColumn.setCaption(new LocaleString(ResManager.loadKDString("方案度量数值", "EPDMDIExecuteDetailPlugin_26", "epm-epml-formplugin")));
                } else {
                    decimalColumn.setCaption(new LocaleString((nameLable.get( columnName)==null?columnName: nameLable.get( columnName))));
                }
                decimalColumn.setFieldKey(columnName);
                decimalColumn.setScale(9);
                decimalColumn.setFieldType("decimal");
                decimalColumn.setZeroShow(true);
                if ("step2".equals(step)) {
                    // ffbybalance_d_s stays top-level even though it ends in _s: index 0 if it is
                    // the first column name, otherwise index 1. Example: columnNames
                    // [fmatchingstatus, ffbybalance_d_s], with fmatchingstatus as text, gives
                    // [fmatchingstatus, ffbybalance_d_s, sourceGroup, targetGroup].
                    if("ffbybalance_d_s".equals(columnName)){
                        list.add(("ffbybalance_d_s".equals( columnNames.get( 0)))?0:1,decimalColumn);
                    }else  if (columnName.endsWith("_s")) {
                        // sourceGroup and targetGroup are non-null here, because both are created
                        // whenever step is step2.
                        sourceGroup.getChildren().add(decimalColumn);
                    } else if (columnName.endsWith("_t")) {
                        targetGroup.getChildren().add(decimalColumn);
                    } else {
                        list.add(decimalColumn);
                    }
                } else {
                    list.add(decimalColumn);
                }

            } else { //字符类型,是ReportColumn
                ReportColumn reportColumn = new ReportColumn();
                reportColumn.setFieldType("text");
                reportColumn.setCaption(new LocaleString((nameLable.get( columnName)==null?columnName: nameLable.get( columnName))));
                reportColumn.setFieldKey(columnName);
                if ("step2".equals(step)) {
                    // In step2 the matching status column is inserted at the very front, ahead of
                    // the group headers.
                    if ("fmatchingstatus".equals( columnName)) {
                        list.add(0,reportColumn);
                    } else if (columnName.endsWith("_s")) {
                        sourceGroup.getChildren().add(reportColumn);
                    } else if (columnName.endsWith("_t")) {
                        targetGroup.getChildren().add(reportColumn);
                    } else {
                        list.add(reportColumn);
                    }
                } else {
                    list.add(reportColumn);
                }
            }
        }

        return list;
    }

    /**
     * Keeps only the alias of entries written as "expr as alias": "t.fname as fname_s" becomes
     * "fname_s". Entries without " as " pass through unchanged.
     */
    private List<String> trunAs(List<String> columnNames) {
        List<String> newColumnNames = new ArrayList<>(16);
        for (String name : columnNames) {
            if (name.contains(" as ")) {
                name = name.split(" as ")[1];
            }
            newColumnNames.add(name);
        }
        return newColumnNames;
    }

    /**
     * The lookup uses the lowercased name, and only the exact value "numeric" counts.
     */
    private boolean isNumtype(String columnName, Map<String, String> fieldTypeMap) {
        return "numeric".equals(fieldTypeMap.get(columnName.toLowerCase()));
    }
}
