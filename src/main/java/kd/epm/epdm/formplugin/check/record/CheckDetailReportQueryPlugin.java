/*
 * Builds the data and the column layout of a verification-result detail report. Both query and
 * getColumns act only when the custom parameters contain "isVerifyQuery", and both read one
 * CheckReportQueryParam that is loaded lazily. When the report type has no detail model, only main
 * records are queried. Otherwise, the main record ids are found first, detail rows are fetched in
 * batches by "mainrecord" and joined back to the main rows, and detail fields are aliased through
 * Column.buildPropertyKey(key, true). Columns are keyed with the same builder, so each data field
 * lines up with its report column.
 */
package kd.epm.epdm.formplugin.check.record;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.metadata.entity.report.ReportColumnFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.check.model.column.CheckCreateColumnParam;
import kd.epm.epdm.business.check.model.column.Column;
import kd.epm.epdm.business.check.model.column.DateTimeColumn;
import kd.epm.epdm.business.check.model.column.DecimalColumn;
import kd.epm.epdm.business.check.model.column.GroupColumn;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.ddl.IFormRouteBean;
import kd.epm.epdm.business.check.model.ddl.MainModelRouteBean;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.servicehelper.CheckCreateColumnHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.common.check.enums.ReportType;
import kd.epm.epdm.formplugin.check.model.CheckReportQueryParam;

public class CheckDetailReportQueryPlugin extends AbstractReportListDataPlugin {
    /**
     * Cached on the first call to getCheckReportQueryParam; query and getColumns share it.
     */
    private CheckReportQueryParam checkReportQueryParam;

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        //  校验结果列表默认查不到数据
        if (!reportQueryParam.getCustomParam().containsKey("isVerifyQuery")){
            // The filter compares the constant 1 with 2, so no row matches. The result is an empty
            // data set with a single id column.
            return QueryServiceHelper.queryDataSet("query", "epml_checkdifftype", "id", new QFilter("1","=",2).toArray(), null);
        }
        ReportType reportType = getCheckReportQueryParam().getReportType();
        CheckCreateColumnParam createColumnParam = getCheckReportQueryParam().getCreateColumnParam();
        // The main query runs against the main model of the scenario held in p1 of the scenario
        // pair.
        CheckBizModelQueryParam mainQueryParam = new CheckBizModelQueryParam(getCheckReportQueryParam().getScenarioPair().p1,
            reportType.getMianModelTypeEnum());
        mainQueryParam.getSelectFieldKeys().addAll(createColumnParam.getMainSelectProperties());
        // "id" is always selected because the detail branch joins main rows on it, and getColumns
        // adds a hidden id column.
        mainQueryParam.getSelectFieldKeys().add("id");

        // 过滤条件先直接拿frontFilter
        mainQueryParam.getFilters().addAll(getCheckReportQueryParam().getFilters());

        // 表头过滤条件切分为主表条件和明细条件
        Pair<List<QFilter>, List<QFilter>> headFilterList = spiltFilter(createColumnParam, reportQueryParam.getFilter().getHeadFilters());
        if (headFilterList.p1 != null) {
            mainQueryParam.getFilters().addAll(headFilterList.p1);
        }
        DataSet dstDataSet;
        if (reportType.getDetailModelTypeEnum() == null){
            dstDataSet = CheckDBServiceHelper.queryDataSet(mainQueryParam);
            // Joins the main set with itself on id and keeps only the main select keys from the
            // left side, with no fields from the right.
            dstDataSet = dstDataSet.join(dstDataSet).on("id", "id").select(mainQueryParam.getSelectFieldKeys().toArray(new String[0]), new String[0]).finish();
        } else {
            // Uses the same filters as the main query, including main head filters, so detail rows
            // are limited to main records that pass them.
            List<Object> mainRecordIds = CheckDBServiceHelper.queryPrimaryKeys(getCheckReportQueryParam().getScenarioPair().p1,
                reportType.getMianModelTypeEnum(), mainQueryParam.getFilters());
            // LinkedHashSet keeps the column order and drops duplicates, so an "id" already in the
            // detail properties appears only once.
            Set<String> detailSelectProperties = new LinkedHashSet<>(16);
            detailSelectProperties.addAll(createColumnParam.getDetailSelectProperties());
            detailSelectProperties.add("mainrecord");
            detailSelectProperties.add("id");

            CheckBizModelQueryParam detailQueryParam = new CheckBizModelQueryParam(getCheckReportQueryParam().getScenarioPair().p1,
                reportType.getDetailModelTypeEnum());
            detailQueryParam.getSelectFieldKeys().addAll(detailSelectProperties);
            if (headFilterList.p2 != null) {
                detailQueryParam.getFilters().addAll(headFilterList.p2);
            }
            // Fetches the detail rows whose "mainrecord" is one of the collected main ids,
            // narrowed by the detail head filters.
            dstDataSet = CheckDBServiceHelper.batchQueryDetailDataSet("mainrecord", mainRecordIds, detailQueryParam);
            // Each detail row is paired with its main row through mainrecord = id. Left-side
            // fields are renamed, e.g. "amount as " + buildPropertyKey("amount", true), while main
            // fields keep their own names, so the two sides cannot collide.
            dstDataSet = dstDataSet.join(CheckDBServiceHelper.queryDataSet(mainQueryParam))
                .on("mainrecord", "id")
                //  添加明细别名
                .select(detailSelectProperties.stream().map(fieldKey ->
                    fieldKey + " as " + Column.buildPropertyKey(fieldKey, true)).toArray(String[]::new), mainQueryParam.getSelectFieldKeys().toArray(new String[0])).finish();
        }
        // 前台排序优先，否则使用查询参数中的排序
        if(!StringUtils.isBlank(reportQueryParam.getSortInfo())){
            // The sort text is split on commas after "detail_" becomes "detail.". For example,
            // "detail_amount desc,name" becomes ["detail.amount desc", "name"]. The same rewrite
            // applies to the fallback order below.
            dstDataSet = dstDataSet.orderBy(reportQueryParam.getSortInfo().replace("detail_", "detail.").split(","));
        }else if(!StringUtils.isBlank(getCheckReportQueryParam().getOrderBy())){
            dstDataSet = dstDataSet.orderBy(getCheckReportQueryParam().getOrderBy().replace("detail_", "detail.").split(","));
        }
        return dstDataSet;
    }

    /**
     * 明细主过滤条件拆分
     */
    private Pair<List<QFilter>, List<QFilter>> spiltFilter(CheckCreateColumnParam createColumnParam, List<QFilter> headFilters) {
        // 切分
        return Pair.onePair(
            CheckCreateColumnHelper.delDetailColumnQFilter(createColumnParam, headFilters),
            CheckCreateColumnHelper.getDetailColumnQFilter(headFilters, createColumnParam::getColumn));
    }

    /**
     * Appends columns to the list it is given and returns that same list. Without "isVerifyQuery"
     * the list is returned unchanged.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        if (getQueryParam().getCustomParam().containsKey("isVerifyQuery")) {
            CheckCreateColumnParam createColumnParam = getCheckReportQueryParam().getCreateColumnParam();
            ReportType reportType = getCheckReportQueryParam().getReportType();
            SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute(getCheckReportQueryParam().getScenarioPair().p1);

            IFormRouteBean mainFormRouteBean = CheckDBServiceHelper.searchFormRouteBean(sceneRouteBean, reportType.getMianModelTypeEnum());
            // getFormNum is called on the main route without a check; only the detail route is
            // compared to EMPTYROUTE.
            IDataEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainFormRouteBean.getFormNum());
            IFormRouteBean detailFormRouteBean = CheckDBServiceHelper.searchFormRouteBean(sceneRouteBean, reportType.getDetailModelTypeEnum());
            // detailEntityType stays null when the report type has no detail route. Detail columns
            // are then skipped, and no hidden detail id is added.
            IDataEntityType detailEntityType = detailFormRouteBean == MainModelRouteBean.EMPTYROUTE ? null : EntityMetadataCache.getDataEntityType(detailFormRouteBean.getFormNum());
            if (createColumnParam != null) {
                IDataEntityProperty property = null;
                // Groups are looked up by field key and reached through each column's getGroupKey.
                Map<String, ReportColumnGroup> columnsMap = new HashMap<>(16);
                for (GroupColumn column : createColumnParam.getGroupColumns().values()) {
                    ReportColumnGroup groupColum = new ReportColumnGroup();
                    groupColum.setFieldKey(column.getFieldKey());
                    groupColum.setCaption(new LocaleString(column.getCaption().getLocaleValue()));
                    columnsMap.put(groupColum.getFieldKey(), groupColum);
                }
                for (Column column : createColumnParam.getColumns().values()) {
                    // Detail columns take their property from the detail entity, and all others
                    // from the main entity. A column whose entity type is null is dropped.
                    IDataEntityType dataEntityType = column.isDetail() ? detailEntityType : mainEntityType;
                    if (dataEntityType != null) {
                        // The property may be null when the field key is missing from the entity;
                        // createReportColumn then falls back to a text column unless the column
                        // model is decimal or date-time.
                        property = dataEntityType.getProperties().get(column.getFieldKey());
                        ReportColumn reportColumn = createReportColumn(property, column);
                        ReportColumnGroup groupColumn;
                        // A group is added to the list once, at the position of its first child;
                        // later children are only appended to its children.
                        if ((groupColumn = columnsMap.get(column.getGroupKey())) != null) {
                            if (!columns.contains(groupColumn)) {
                                columns.add(groupColumn);
                            }
                            groupColumn.getChildren().add(reportColumn);
                        } else {
                            columns.add(reportColumn);
                        }
                    }
                }
            }
            if (mainEntityType != null){
                // Hidden id columns carry the main id and, through buildPropertyKey("id", true),
                // the aliased detail id selected in query.
                columns.add(createReportColumn(mainEntityType.getProperties().get("id"), Column.newMainColumn("id", new LocaleString("id")).setVisible(false)));
            }
            if (detailEntityType != null){
                columns.add(createReportColumn(detailEntityType.getProperties().get("id"), Column.newEntryColumn("id", new LocaleString("id")).setVisible(false)));
            }
        }
        return columns;
    }

    /**
     * The column model decides first: decimal and date-time models win whatever the property is.
     * Otherwise a missing property gives a text column, and a known property is mapped by its Java
     * type, then by combo, then to text.
     */
    public static ReportColumn createReportColumn(IDataEntityProperty columnProperty, Column column){
        ReportColumn reportColumn = null;
        String caption = column.getCaption().getLocaleValue();
        String fieldKey = column.getFieldKey();
        boolean isDetail = column.isDetail();
        if (column instanceof DecimalColumn){
            reportColumn = ReportColumnFactory.createDecimalColumn(new LocaleString(caption),
                Column.buildPropertyKey(fieldKey, isDetail), 20);
            // Scale, zero display and trailing-zero hiding come from the DecimalColumn settings
            // rather than the property.
            reportColumn.setScale(((DecimalColumn) column).getScale());
            reportColumn.setZeroShow(((DecimalColumn) column).isZeroShow());
            reportColumn.setNoDisplayScaleZero(((DecimalColumn) column).isNoDisplayScaleZero());
        }else if (column instanceof DateTimeColumn){
            reportColumn = ReportColumnFactory.createDateTimeColumn(new LocaleString(caption),
                Column.buildPropertyKey(fieldKey, isDetail), ((DateTimeColumn) column).getDateRegix());
        } else if (columnProperty == null){
            reportColumn = ReportColumnFactory.createTextColumn(new LocaleString(caption),
                Column.buildPropertyKey(fieldKey, isDetail));
        } else {
            Class<?> propertyType = columnProperty.getPropertyType();
            if (propertyType.equals(BigDecimal.class)){
                reportColumn = ReportColumnFactory.createDecimalColumn(new LocaleString(caption),
                    Column.buildPropertyKey(fieldKey, isDetail), 20);
                // BigDecimal properties without a decimal column model get scale 20, show zero
                // values and hide trailing scale zeros.
                reportColumn.setScale(20);
                reportColumn.setZeroShow(true);
                reportColumn.setNoDisplayScaleZero(true);
            }else if (propertyType.equals(Integer.class)){
                reportColumn = ReportColumnFactory.createIntegerColumn(new LocaleString(caption),
                    Column.buildPropertyKey(fieldKey, isDetail));
            }else if (propertyType.equals(DynamicObject.class)){
                // On the detail side a reference field is shown as plain text. On the main side it
                // becomes a base-data column, which requires the property to be a BasedataProp.
                if (isDetail){
                    reportColumn = ReportColumnFactory.createTextColumn(new LocaleString(caption),
                        Column.buildPropertyKey(fieldKey, true));
                } else {
                    reportColumn = ReportColumnFactory.createBaseDataColumn(new LocaleString(caption),
                        Column.buildPropertyKey(fieldKey, false), ((BasedataProp) columnProperty).getBaseEntityId(), ((BasedataProp) columnProperty).getDisplayProp());
                }
            }else if (propertyType.equals(Date.class)){
                reportColumn = ReportColumnFactory.createDateTimeColumn(new LocaleString(caption),
                    Column.buildPropertyKey(fieldKey, isDetail), "yyyy-MM-dd HH:mm:ss");
            }else if (columnProperty instanceof ComboProp){
                reportColumn = ReportColumnFactory.createComboColumn(new LocaleString(caption),
                    Column.buildPropertyKey(fieldKey, isDetail), 0, ((ComboProp) columnProperty).getComboItems());
            }else {
                reportColumn = ReportColumnFactory.createTextColumn(new LocaleString(caption),
                    Column.buildPropertyKey(fieldKey, isDetail));
            }
        }
        // Hyperlink and visibility from the column model are applied whichever branch built the
        // column.
        reportColumn.setHyperlink(column.isHyperlink());
        reportColumn.setHide(!column.isVisible());
        return reportColumn;
    }

    /**
     * The cast requires "queryParam" to hold a CheckReportQueryParam. If the key is absent the
     * field stays null, and the lookup repeats on the next call.
     */
    protected CheckReportQueryParam getCheckReportQueryParam() {
        if (checkReportQueryParam == null) {
            checkReportQueryParam = (CheckReportQueryParam) getQueryParam().getCustomParam().get("queryParam");
        }
        return checkReportQueryParam;
    }
}
