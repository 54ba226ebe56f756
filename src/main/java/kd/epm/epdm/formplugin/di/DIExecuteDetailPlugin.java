/*
 * Shows the detail rows of one data-integration scheme run as a report with three tabs: import
 * rows, conversion rows and export rows. On open, initDefaultQueryParam marks the import step,
 * initComb resolves the batch number, execute record and scheme and fills the year and period
 * combos, and then a search starts. Before every query, beforeQuery rebuilds the query parameters
 * from the page cache and the scheme: tables, columns, field types, labels and an extra SQL
 * filter. The page cache is the only shared state: tab switches, toolbar buttons and cross-tab
 * links write the current step and filter into it, then search again.
 */
package kd.epm.epdm.formplugin.di;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.service.DIDataHandleFactory;
import kd.epm.epdm.business.di.service.DIDataQueryFactory;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.di.util.StringUtils;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.helper.EtlDataViewHelper;

/**
 * Keeps no state in instance fields; every value that must survive between events is a page-cache
 * entry keyed by the constants below.
 */
public class DIExecuteDetailPlugin extends AbstractReportFormPlugin implements TabSelectListener {


    /**
     * Used only to log the target model and field values before the trace page opens.
     */
    protected static final Log log = LogFactory.getLog(DIExecuteDetailPlugin.class);

    /**
     * Toolbar item keys dispatched by itemClick.
     */
    private static final String BTN_LOOK = "btn_look";

    private static final String BTN_REFRESH = "refresh";

    private static final String BTN_LINK = "btn_link";

    /**
     * Page-cache key for the active step: STEP1 is the import tab, STEP2 the conversion tab and
     * STEP3 the export tab, as set by the tab handlers.
     */
    public static final String CURSTEP = "curStep";

    public static final String STEP1 = "step1";

    public static final String STEP2 = "step2";

    public static final String STEP3 = "step3";
    /**
     * Used both as the caller's custom-parameter key and as the page-cache key for the resolved
     * batch number.
     */
    private static final String BATNO = "batNo";

    /**
     * The cached value is the execute record id as text, or null when no record or scheme was
     * found; a null here makes beforeQuery send a null id and stops tab switching.
     */
    public static final String EXECUTEID = "executeId";

    public static final String SCHEME_ID = "schemeId";
    public static final String MODEL_ID = "modelId";

    public static final String BUS_MODEL_ID = "busmodelId";

    public static final String APP = "app";

    /**
     * Scheme table used for the import step; the _cp key below holds the level table that
     * getLevelTable returns for the chosen year and period, used by the other steps.
     */
    public static final String EXTENDSTABLE = "extendstable";

    public static final String EXTENDSTABLE_CP = "extendstable_cp";

    public static final String COLUMNNAMES = "columnNames";

    /**
     * Holds the scheme's single-metric field name; the key below holds its text field name, and
     * both feed the label map.
     */
    public static final String MONEY_ATTR = "money_attr";

    private static final String TEXT_ATTR = "text_attr";

    /*源字段后缀*/
    private static final String FILED_SOURCE = "_s";

    /*目标字段后缀*/
    private static final String FILED_TARGET = "_t";

    /*汇总字段后缀*/
    private static final String FILED_SUM = "_sum";

    /**
     * Custom-parameter key for the lowercased column-name to label map built by initNameLable.
     */
    public static final String NAMELABLE = "nameLable";

    public static final String ISSRC = "isSrc";

    /**
     * Holds an SQL fragment that beginsins with " and " and is appended to the detail query; null
     * or empty means no extra condition.
     */
    public static final String OTHERFILTER = "otherFilter";
    public static final String REPORT_LINK_ID = "report_link_id";

    /**
     * Default export-step condition, which keeps only rows whose fidnew equals their ftraceid.
     */
    public static final String OTHERFILTER_CONDITION = " and fidnew = ftraceid ";

    /**
     * Tab keys that tabSelected maps to STEP1, STEP2 and STEP3.
     */
    private static final String IMPORT_TAB = "tabpageap";
    private static final String TURN_TAB = "tabpageap1";
    private static final String EXPORT_TAB = "tabpageap2";

    private static final String REPORTFILTERAP = "reportfilterap";

    private static final String TABAP = "tabap";

    /**
     * Primary-key column dropped from the key list in getImpLinkFilter, so that only the source
     * key is left.
     */
    private static final String DEFAULT_PK = "fexecuteid";

    /**
     * Set to "1" by linkData so that the next import or conversion tab handler keeps the link
     * filter instead of clearing it; the handler then resets it to null.
     */
    public static final String FROM_LINK = "fromLink";

    /** 报表联动执行明细 */
    public static final String FROM_LINK_REPORT = "fromReport";

    /**
     * Year and period numbers from a report link; when present, initComb offers only the matching
     * combo items.
     */
    public static final String YEAR_REPORT = "yearReport";

    public static final String PERIOD_REPORT = "periodReport";

    public static final String FIELD_TYPE_MAP = "fieldTypeMap";

    public static final String METRIC = "metric";

    /**
     * Cache key for the first primary-key column of the import table, set by setPriKey and read
     * when selected rows are turned into ids.
     */
    public static final String PRIKEY = "PriKey";

    public static final String DATABASE = "database";

    /**
     * A tab switch sets this to ""; beforeQuery passes it on to one query and then clears it to
     * null.
     */
    public static final String CLEAR_FILTER = "clearFilter";

    @Override
    @SuppressWarnings("unchecked")
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Needed so that tabSelected receives tab changes.
        Tab bizTab = this.getControl(TABAP);
        bizTab.addTabSelectListener(this);

        // Routes toolbar clicks to itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        // The filter panel stays hidden; the year and period combos and the tabs drive the query
        // instead.
        getView().setVisible(false, REPORTFILTERAP);
        setLookEnable(false);
        // The first query shows the import tab, so the step is set before initComb and the search.
        getPageCache().put(CURSTEP, STEP1);
        initComb();
        // Must run after initComb, because the search calls beforeQuery, which reads the execute
        // id, scheme id and batch number that initComb cached.
        this.doSearch();
    }



    /**
     * Resolves batch number → execute record → scheme and caches each id; any missing link caches
     * a null execute id and returns early, leaving the combos empty.
     */
    private void initComb() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // String concatenation turns an absent parameter into the text "null" instead of a null
        // reference.
        String batNo = customParams.get(BATNO) + "";
        // 从报表联查进入时
        if ("1".equals(customParams.get(FROM_LINK_REPORT))) {
            // A report link gives an execute id instead of a batch number; on failure the lookup
            // returns "0".
            batNo = getBatNoAndOtherInfoByParam(customParams);
        }
        getPageCache().put(BATNO, batNo);

        DynamicObject executeRec = getExecuteRec(batNo);
        if (executeRec == null) {
            getPageCache().put(EXECUTEID, null);
            return;
        }
        long executeId = executeRec.getLong("id");
        getPageCache().put(EXECUTEID, executeId + "");
        long schemeId = executeRec.getLong("scheme.id");
        DynamicObject scheme = getScheme(schemeId);
        if (scheme == null) {
            getPageCache().put(EXECUTEID, null);
            return;
        }
        getPageCache().put(SCHEME_ID, schemeId + "");
        // p1 holds the year pairs and p2 the period pairs; in each pair p1 is the stored value and
        // p2 the caption.
        Pair<List<Pair<String, String>>, List<Pair<String, String>>> fYAndPeriod = DIIntegrationUtil.getLevelTableFYAndPeriod(schemeId);
        // If either list is empty, no combo is filled or selected, but the execute id and scheme
        // id stay cached.
        if (fYAndPeriod.p1.size() == 0 || fYAndPeriod.p2.size() == 0) {
            return;
        }
        // These are only set on the report-link path; when they are null, every year and period is
        // offered.
        String year = this.getPageCache().get(YEAR_REPORT);
        String period = this.getPageCache().get(PERIOD_REPORT);
        ComboEdit yearComboEdit = this.getControl("taryear");
        List<ComboItem> yearCombos = new ArrayList<>(16);
        for (Pair<String, String> pair : fYAndPeriod.p1) {
            ComboItem yearComboItem = new ComboItem();
            yearComboItem.setCaption(new LocaleString(pair.p2));
            yearComboItem.setValue(pair.p1);
            // 未指定年度时加入全部
            if (year == null) {
                yearCombos.add(yearComboItem);
            } else {
                if (year.equals(pair.p1)) {
                    yearCombos.add(yearComboItem);
                }
            }
        }
        yearComboEdit.setComboItems(yearCombos);

        ComboEdit periodComboEdit = this.getControl("tarperiod");
        List<ComboItem> periodCombos = new ArrayList<>(16);
        for (Pair<String, String> pair : fYAndPeriod.p2) {
            ComboItem periodComboItem = new ComboItem();
            periodComboItem.setCaption(new LocaleString(pair.p2));
            periodComboItem.setValue(pair.p1);
            if (period == null) {
                periodCombos.add(periodComboItem);
            } else {
                if (period.equals(pair.p1)) {
                    periodCombos.add(periodComboItem);
                }
            }
        }
        periodComboEdit.setComboItems(periodCombos);

        // The first item becomes the selected value, which beforeQuery reads back from the taryear
        // and tarperiod fields.
        if (!yearCombos.isEmpty()) {
            this.getModel().setValue("taryear", yearCombos.get(0).getValue());
        }
        if (!periodCombos.isEmpty()) {
            this.getModel().setValue("tarperiod",
                    periodCombos.get(0).getValue());
        }

        // The year and period panel and the link button appear only for schemes that have an app.
        boolean showFYPeriod = StringUtils.isNotEmpty(scheme.getString("app"));
        this.getView().setVisible(showFYPeriod, BTN_LINK, "flexpanelap");
    }
    /**
     *从其他页面跳来，以该手段找批次号
     *
     * @param customParams 起始参数
     * @return 批次号
     */
    protected String getBatNoAndOtherInfoByParam(Map<String, Object> customParams) {
        // The caller must pass the execute id and scheme id as Long objects and the year and
        // period numbers as strings; other types fail the casts.
        Long executeId = (Long) customParams.get(EXECUTEID);
        // 1、先找出执行记录对应的批次号
        DynamicObject object = QueryServiceHelper.queryOne("epdm_dischemeexecuterec", "batno",
                new QFilter[]{new QFilter("id", "=", executeId)});
        if (object == null) {
            // "0" acts as the batch number for "not found", and the next step looks up execute
            // records by that value.
            return "0";
        }
        // 2、通过方案和年、期间(参数值是编码)，找库表
        Long schemeId = (Long) customParams.get(SCHEME_ID);
        String yearNumber = (String) customParams.get("yearNumber");
        String periodNumber = (String) customParams.get("periodNumber");
        // Equal year and period numbers mean the scheme has a single level; "-" stands for the
        // missing year, the same value beforeQuery uses for an empty year combo.
        if (yearNumber.equals(periodNumber)) {
            // 到配置方案中只有一个层级
            yearNumber = "-";
        }
        Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(schemeId, yearNumber, periodNumber);
        // p1 reports whether a level table exists for this scheme, year and period.
        if (!levelTable.p1) {
            return "0";
        }
        // 后绪步骤将利用年、期间再次查询出库表名缓存下来的
        this.getPageCache().put(YEAR_REPORT, yearNumber);
        this.getPageCache().put(PERIOD_REPORT, periodNumber);
        // 用来进入方案执行明细，标记是从报表跳转的
        this.getPageCache().put(FROM_LINK_REPORT, "1");
        // The source id later becomes the ftraceid value of the link filter.
        this.getPageCache().put(DIExecuteDetailPlugin.REPORT_LINK_ID, customParams.get("sourceId") + "");
        return object.getString("batno");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void beforeQuery(ReportQueryParam queryParam) {
        // Runs before each report query. It re-resolves the scheme and level table from the
        // current combo values and passes everything the data-query service needs through the
        // custom parameters.
        Map<String, Object> customParam = queryParam.getCustomParam();
        String executeId = (String) getPageCache().get(EXECUTEID);
        // Sending a null execute id (and nothing else) signals that there is nothing to show.
        if (executeId == null) {
            customParam.put(EXECUTEID, null);
            return;
        }
        String batno = getPageCache().get(BATNO);
        String schemeIdStr = getPageCache().get(SCHEME_ID);
        // Safe to parse here because initComb caches SCHEME_ID whenever it leaves EXECUTEID
        // non-null.
        Long schemeId = Long.valueOf(schemeIdStr);
        DynamicObject scheme = getScheme(schemeId);
        Long modelId = scheme.getLong("model");
        Long busmodelId = scheme.getLong("busmodel");
        String app = scheme.getString("app");
        String database = scheme.getString("database");
        DBRoute dbRoute = new DBRoute(database);

        String singlemetric = scheme.getString("singlemetric");
        String textfield = scheme.getString("textfield");
        String extendstable = scheme.getString("extendstable");
        // The issrc number selects which data-query service implementation is used.
        String issrc = scheme.getDynamicObject("issrc").getString("number");

        String yearNumber = (String) this.getView().getModel().getValue("taryear");
        if (StringUtils.isEmpty(yearNumber)) {
            yearNumber = "-";
        }
        String periodNumber = (String) this.getView().getModel().getValue("tarperiod");

        String curStep = (String) getPageCache().get(CURSTEP);
        // The level table is looked up again on every query, so changing the year or period combo
        // changes the table read by steps 2 and 3.
        Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(schemeId, yearNumber,
                periodNumber);
        if (!levelTable.p1) {
            customParam.put(EXECUTEID, null);
            return;
        }
        String extendstable_cp = levelTable.p2.p2;
        // Read before the reset below, so that the "" set by a tab switch reaches this one query
        // only.
        String clearFilter = getPageCache().get(CLEAR_FILTER);
        getPageCache().put(EXTENDSTABLE, extendstable);
        getPageCache().put(EXTENDSTABLE_CP, extendstable_cp);
        getPageCache().put(DATABASE, database);
        getPageCache().put(MODEL_ID, modelId + "");
        getPageCache().put(BUS_MODEL_ID, busmodelId + "");
        getPageCache().put(APP, app);
        getPageCache().put(CLEAR_FILTER, null);

        // These must be cached before initNameLable runs further down, because it reads them back
        // from the cache.
        getPageCache().put(MONEY_ATTR, singlemetric);
        getPageCache().put(TEXT_ATTR, textfield);
        customParam.put(EXECUTEID, executeId);
        customParam.put(DATABASE, database);
        customParam.put(MONEY_ATTR, singlemetric);

        customParam.put(ISSRC, issrc);
        customParam.put(CURSTEP, curStep);
        customParam.put(EXTENDSTABLE_CP, extendstable_cp);
        customParam.put(EXTENDSTABLE, extendstable);
        customParam.put(CLEAR_FILTER, clearFilter);
        // The import step reads the scheme table; the conversion and export steps read the level
        // table.
        String tableName = extendstable_cp;
        if (STEP1.equals(curStep)) {
            tableName = extendstable;
        }
        Set<String> metricSet = null;
        // The metric set is looked up once and then cached as JSON; later queries parse it back
        // into a Set.
        String metricStr = getPageCache().get(METRIC);
        if (metricStr == null) {
            metricSet = DIIntegrationUtil.getMetricsByScheme(schemeId);
            getPageCache().put(METRIC, JSONObject.toJSONString(metricSet));
        } else {
            metricSet = JSONObject.parseObject(metricStr, Set.class);
        }
        // The metric set and the batch number travel together as one map to the query service.
        Map<String, Object> metricMap = new HashMap<>(16);
        metricMap.put(METRIC, metricSet);
        metricMap.put(BATNO, batno);
        customParam.put(METRIC, metricMap);

        List<String> columnNames = DIDataQueryFactory.getDataQueryService(issrc).getColumnNames(dbRoute, curStep,
                Long.valueOf(executeId), tableName, metricMap);
        customParam.put(COLUMNNAMES, columnNames);
        // Cached for getTarFields, which sends these column names to the trace page.
        getPageCache().put(COLUMNNAMES, JSONObject.toJSONString(columnNames));
        Map<String, String> fieldTypeMap = getFildTypeMap(dbRoute, extendstable, extendstable_cp);
        customParam.put(FIELD_TYPE_MAP, fieldTypeMap);

        Map<String, String> nameLable = initNameLable(dbRoute, extendstable, app, modelId, busmodelId, schemeId);
        customParam.put(NAMELABLE, nameLable);
        // The cached filter is used as the base; the report-link part below is added on every
        // query and never written back to the cache.
        String otherFilter = getPageCache().get(OTHERFILTER) == null ? ""
                : getPageCache().get(OTHERFILTER);
        // For example, from a report link with source id 42, the import step appends an IN list of
        // import keys looked up by trace id 42, while the other steps append " and ftraceid = 42".
        if ("1".equals(getPageCache().get(FROM_LINK_REPORT))) {
            if (STEP1.equals(curStep)) {
                otherFilter += getImpLinkFilter(getPageCache().get(REPORT_LINK_ID), 2);
            } else {
                otherFilter += getTurnExpLinkFilter(getPageCache().get(REPORT_LINK_ID));
            }
        }
        customParam.put(OTHERFILTER, otherFilter);
    }

    /**
     * Returns the first execute record with this batch number, or null when none exists.
     */
    private DynamicObject getExecuteRec(String batNo) {
        return QueryServiceHelper.queryOne("epdm_dischemeexecuterec", "id, scheme.id",
                new QFilter[]{new QFilter("batno", "=", batNo)});
    }

    /**
     * otherFilter筛选条件，从报表跳到方案执行明细
     *
     * 传入的traceid， otherFilter=" and ftraceid = " + linkId;
     */
    private String getTurnExpLinkFilter(String linkId) {
        // Parsing first means that non-numeric text throws NumberFormatException instead of being
        // put into the fragment.
        return " and ftraceid = " + Long.parseLong(linkId);
    }

    private void doSearch() {
        ReportFilter rf = this.getControl(REPORTFILTERAP);
        // Starting a search makes the report call beforeQuery and then run the query.
        rf.search();
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // Shows the two status columns as text: "1" maps to success or yes, and any other value,
        // null included, maps to failure or no.
        ReportColumn rc = (ReportColumn) e.getSource();
        if ("fmatchingstatus".equals(rc.getFieldKey())) {
            String data = (String) e.getFormatValue();
            e.setFormatValue("1".equals(data)
                    ? ResManager.loadKDString("成功", "EPDMDIExecuteDetailPlugin_1", "epm-epml-formplugin")
                    : ResManager.loadKDString("失败", "EPDMDIExecuteDetailPlugin_2", "epm-epml-formplugin"));
        } else if ("folapstatus".equals(rc.getFieldKey())) {
            String data = (String) e.getFormatValue();
            e.setFormatValue("1".equals(data)
                    ? ResManager.loadKDString("是", "EPDMDIExecuteDetailPlugin_3", "epm-epml-formplugin")
                    : ResManager.loadKDString("否", "EPDMDIExecuteDetailPlugin_4", "epm-epml-formplugin"));
        }
    }

    /**
     * <pre>
     *     fxxx  fxxx_s fxxx_sum_s    都需要计入
     * </pre>
     *
     * @param moneyStr 度量属性标识
     *
     * @return 度量属性名集合
     */
    public static Set<String> getMoneyAttrSet(String moneyStr) {
        // For example, "amt" yields famt, famt_s and famt_sum_s.
        Set<String> moneyAttrSet = new HashSet<>(3);
        moneyAttrSet.add("f" + moneyStr);
        moneyAttrSet.add("f" + moneyStr + FILED_SOURCE);
        moneyAttrSet.add("f" + moneyStr + FILED_SUM + FILED_SOURCE);
        return moneyAttrSet;
    }



    /**
     * 字段标签对照映射, key: 字段名（小写）   value: 字段标签
     *
     * @param extendstable 中间库表名
     *                     1.方案标签文件中映射的字段; 翻译过的维度名称
     *                     2.方案
     */
    protected Map<String, String> initNameLable(DBRoute dbRoute, String extendstable, String app, Long modelId,
                                                Long busmodelId, Long schemeId) {

        // Later puts overwrite earlier ones for the same key, so the order below sets priority:
        // scheme entries first, then dimension labels, then metric and fixed column labels, then
        // the primary key.
        Map<String, String> nameLableMap = new HashMap<>(16);
        DynamicObject[] load = BusinessDataServiceHelper.load("epdm_dibaseentlist", "number, name",
                new QFilter[]{new QFilter("scheme", "=", schemeId)});
        String preStr = "f";
        for (DynamicObject obj : load) {
            nameLableMap.put(obj.getString("number"), obj.getString("name"));
            // Each entry supplies three keys; for example, number "acct" yields acct, facct_s and
            // facct_t, all with the same label.
            nameLableMap.put(preStr + obj.getString("number") + FILED_SOURCE, obj.getString("name"));
            nameLableMap.put(preStr + obj.getString("number") + FILED_TARGET, obj.getString("name"));
        }
        if (StringUtils.isNotEmpty(app)) {
            // With an app, the model's dimension names replace the target (_t) labels set from the
            // entries above.
            List<Map<String, Object>> allDimen = DIIntegrationUtil.getAllDimenNumberByModel(modelId, busmodelId, app,
                    true);
            for (Map<String, Object> map : allDimen) {
                nameLableMap.put(preStr + map.get("number").toString().toLowerCase() + FILED_TARGET,
                        map.get("name").toString());
            }
        } else {
            QFilter schemeQf = new QFilter("scheme", "=", schemeId);
            DynamicObjectCollection dims = QueryServiceHelper.query("epdm_didimmap", "number,name", new QFilter[]{schemeQf});
            for (DynamicObject dim : dims) {
                String fieldName = dim.getString("number");
                String fieldLabel = dim.getString("name");
                if (StringUtils.isNotEmpty(fieldName) && StringUtils.isNotEmpty(fieldLabel)) {
                    // Only the part before the first "-" is used; for example, number "Entity-X"
                    // with name "Org-Y" yields keys fentity_t and fentity_sum, both labelled
                    // "Org".
                    String tarFieldName = fieldName.split("-")[0].toLowerCase();
                    String tarFieldLabel = fieldLabel.split("-")[0];
                    nameLableMap.put(preStr + tarFieldName + FILED_TARGET, tarFieldLabel);
                    nameLableMap.put(preStr + tarFieldName + FILED_SUM, tarFieldLabel);
                }
            }
        }
        // MONEY_ATTR and TEXT_ATTR come from the cache that beforeQuery fills just before calling
        // this method.
        nameLableMap.put("f" + getPageCache().get(MONEY_ATTR) + FILED_SOURCE,
                ResManager.loadKDString("度量数值", "EPDMDIExecuteDetailPlugin_5", "epm-epml-formplugin"));
        nameLableMap.put(getPageCache().get(MONEY_ATTR),
                ResManager.loadKDString("度量数值", "EPDMDIExecuteDetailPlugin_5", "epm-epml-formplugin"));
        nameLableMap.put("f" + getPageCache().get(TEXT_ATTR) + FILED_SOURCE,
                ResManager.loadKDString("度量文本", "EPDMDIExecuteDetailPlugin_6", "epm-epml-formplugin"));
        nameLableMap.put(getPageCache().get(TEXT_ATTR),
                ResManager.loadKDString("度量文本", "EPDMDIExecuteDetailPlugin_6", "epm-epml-formplugin"));
        nameLableMap.put("f" + getPageCache().get(MONEY_ATTR) + FILED_SUM + FILED_SOURCE,
                ResManager.loadKDString("汇总度量数值", "EPDMDIExecuteDetailPlugin_7", "epm-epml-formplugin"));
        nameLableMap.put("f" + getPageCache().get(TEXT_ATTR) + FILED_SUM + FILED_SOURCE,
                ResManager.loadKDString("汇总度量文本", "EPDMDIExecuteDetailPlugin_8", "epm-epml-formplugin"));

        nameLableMap.put("fmatchingstatus",
                ResManager.loadKDString("匹配状态", "EPDMDIExecuteDetailPlugin_9", "epm-epml-formplugin"));
        nameLableMap.put("folapstatus",
                ResManager.loadKDString("入库状态", "EPDMDIExecuteDetailPlugin_10", "epm-epml-formplugin"));
        nameLableMap.put("fidnew",
                ResManager.loadKDString("ID_转换", "EPDMDIExecuteDetailPlugin_11", "epm-epml-formplugin"));
        nameLableMap.put("fmsg",
                ResManager.loadKDString("备注_转换", "EPDMDIExecuteDetailPlugin_12", "epm-epml-formplugin"));
        // 主键字段标签
        setPriKey(dbRoute, extendstable, nameLableMap);
        return nameLableMapToLow(nameLableMap);
    }

    /**
     * 主键设置(导入表)
     *
     * @param dbRoute      dbDefine
     * @param tableName    表名
     * @param nameLableMap 字段标签映射
     */
    private void setPriKey(DBRoute dbRoute, String tableName, Map<String, String> nameLableMap) {
        // Requires at least one primary key, because an empty list makes get(0) throw; the first
        // key is cached for row-id lookups and labelled as the source id.
        List<String> primaryKeys = DIIntegrationUtil.getPrimaryKeys(dbRoute, tableName);
        // 取第一个主键
        getPageCache().put(PRIKEY, primaryKeys.get(0));
        nameLableMap.put(primaryKeys.get(0),
                ResManager.loadKDString("ID_源", "EPDMDIExecuteDetailPlugin_13", "epm-epml-formplugin"));
    }

    /**
     * Lowercases every key so that lookups by lowercased column name match; keys that differ only
     * in case collapse into one entry.
     */
    private Map<String, String> nameLableMapToLow(Map<String, String> nameLableMap) {
        Map<String, String> resMap = new HashMap<>(16);
        for (Map.Entry<String, String> map : nameLableMap.entrySet()) {
            resMap.put(map.getKey().toLowerCase(), map.getValue());
        }
        return resMap;
    }

    /**
     * Callers pass the scheme id here; the record loads with the fields that beforeQuery and
     * initComb read.
     */
    protected DynamicObject getScheme(Long executeId) {
        return BusinessDataServiceHelper.loadSingle("epdm_discheme",
                "id, app, model, busmodel, database, number,name,extendstable,singlemetric,textfield,issrc",
                new QFilter[]{new QFilter("id", "=", executeId)});
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        String extendstable = getPageCache().get(EXTENDSTABLE);
        String extendstable_cp = getPageCache().get(EXTENDSTABLE_CP);
        String database = getPageCache().get(DATABASE);
        DBRoute dbRoute = new DBRoute(database);
        Map<String, String> fildTypeMap = getFildTypeMap(dbRoute, extendstable, extendstable_cp);
        for (SortAndFilterEvent event : allColumns) {
            // Report columns can carry aliased names, which are mapped back to table column names
            // before the type lookup.
            String columnName = getRealColumnName(event.getColumnName());
            // && binds tighter than ||, so a column becomes filterable if its type contains "char"
            // or if it is one of the two status columns.
            if (fildTypeMap.get(columnName) != null
                    && fildTypeMap.get(columnName).contains("char")
                    || ("fmatchingstatus".equals(columnName))
                    || ("folapstatus".equals(columnName))) {
                event.setFilter(true);
            }
        }
    }

    /**
     * For example, "__acct__x" splits into ["", "acct", "x"], length 3, and becomes "facct";
     * "__acct" splits into only two parts and stays unchanged.
     */
    private String getRealColumnName(String columnName) {
        if (columnName.startsWith("__")) {
            String[] split = columnName.split("__");
            if (split.length > 2) {
                columnName = "f" + split[1];
            }
        }
        return columnName;
    }

    /**
     * The level table is added second, so its types win for column names shared with the scheme
     * table.
     */
    protected Map<String, String> getFildTypeMap(DBRoute dbRoute, String extendstable, String extendstable_cp) {
        Map<String, String> fildTypeMap = new HashMap<>();
        addFildTypeMap(dbRoute, fildTypeMap, extendstable);
        addFildTypeMap(dbRoute, fildTypeMap, extendstable_cp);
        return fildTypeMap;
    }

    /**
     * A null table is skipped; within one table, two field names that differ only in case make
     * toMap throw IllegalStateException.
     */
    private void addFildTypeMap(DBRoute dbRoute, Map<String, String> fildTypeMap, String table) {
        if (table != null) {
            List<FieldInfo> fieldInfo = DIIntegrationUtil.getFieldInfo(dbRoute,
                    table);
            fildTypeMap.putAll(fieldInfo.stream().collect(Collectors
                    .toMap(fild -> fild.getFieldName().toLowerCase(), fild -> fild.getDataType().toLowerCase())));
        }
    }

    /**
     * 注册单击事件，包括按钮点击/超链接点击等
     *
     * @param evt 事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case BTN_LINK:// 按钮点击：联查
                linkData();
                break;
            case BTN_LOOK:// 按钮点击：查看
                lookData();
                break;
            case BTN_REFRESH:// 按钮点击：刷新
                actionRefresh();
                break;
            default:
                break;
        }

    }

    /**
     * Resets the extra filter for the current step, dropping any link filter; export gets its
     * default condition back, and an unknown step keeps the cached filter.
     */
    private void actionRefresh() {
        String executeIdStr = (String) getPageCache().get(EXECUTEID);
        // A null execute id means initComb found no record, scheme or level data.
        if (executeIdStr == null) {
            getView().showTipNotification(ResManager.loadKDString("存在必填项未填。", "EPDMDIExecuteDetailPlugin_14", "epm-epml-formplugin"));
            return;
        }
        String curStep = getPageCache().get(CURSTEP);

        if (STEP1.equals(curStep) || STEP2.equals(curStep)) {
            getPageCache().put(OTHERFILTER, null);
        } else if (STEP3.equals(curStep)) {
            getPageCache().put(OTHERFILTER, OTHERFILTER_CONDITION);
        }
        doSearch();
    }

    /**
     * 页签切换
     *
     * @param curTab 例如：STEP1是tabpageap
     */
    private void activeTab(String curTab) {
        // linkData writes the target step and filter into the cache before calling this, so they
        // are in place when the tab's handler runs.
        Tab bizTab = this.getControl(TABAP);
        bizTab.activeTab(curTab);
    }

    /**
     * 查看数据
     */
    private void lookData() {

        // Opens the mapping detail of one conversion row; it is allowed only on the conversion
        // step and with exactly one selected row.
        String curStep = (String) getPageCache().get(CURSTEP);
        if (!STEP2.equals(curStep)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择一条转换的数据。", "EPDMDIExecuteDetailPlugin_15", "epm-epml-formplugin"));
            return;
        }
        ReportList reportList = this.getControl("reportlistap");

        int[] rows = reportList.getEntryState().getSelectedRows();
        if (rows.length == 0 || rows.length > 1) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择一条转换的数据。", "EPDMDIExecuteDetailPlugin_15", "epm-epml-formplugin"));
            return;
        }

        DynamicObject rowData = reportList.getReportModel().getRowData(rows[0]);
        // The row's fidnew value is passed to the detail form as its matchdataid parameter.
        String idStr = (String) rowData.get("fidnew");

        // 打开匹配明细查看
        String executeId = this.getView().getPageCache().get(EXECUTEID);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epdm_dimappingdetail");
        // The modal form gets the execute id, the row's fidnew and the cached model, business
        // model and app.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("exeid", executeId);
        formShowParameter.setCustomParam("matchdataid", idStr);

        formShowParameter.setCustomParam(MODEL_ID, getPageCache().get(MODEL_ID));
        formShowParameter.setCustomParam(BUS_MODEL_ID, getPageCache().get(BUS_MODEL_ID));
        formShowParameter.setCustomParam(APP, getPageCache().get(APP));

        this.getView().showForm(formShowParameter);

    }

    /**
     * 1、导入分录：打开目标模型联查页面
     * 2、转换分录：联查导入分录
     * 3、导出分录：联查转换分录
     */
    private void linkData() {
        // On the import step, several rows may be traced to the target model; the other steps need
        // exactly one row and move one step back with a filter.
        ReportList reportList = getControl("reportlistap");
        int[] rows = reportList.getEntryState().getSelectedRows();
        if (rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据。", "EPDMDIExecuteDetailPlugin_16", "epm-epml-formplugin"));
            return;
        }
        String curStep = getPageCache().get(CURSTEP);
        if (STEP1.equals(curStep)) {
            showEpmPage(rows);
            return;
        }
        DynamicObject rowData = reportList.getReportModel().getRowData(rows[0]);
        if (rows.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EPDMDIExecuteDetailPlugin_17", "epm-epml-formplugin"));
            return;
        }
        String idStr = (String) rowData.get("fidnew");
        String linkFilter = null;
        String curTab = null;
        // From export, the conversion tab is filtered to rows whose ftraceid equals the export
        // row's fidnew; from conversion, the import tab is filtered to the matching import key.
        if (STEP3.equals(curStep)) {
            getPageCache().put(CURSTEP, STEP2);
            linkFilter = " and ftraceid = " + Long.parseLong(idStr);
            // Marks the switch as a link, so that the tab handler keeps the filter stored below.
            getPageCache().put(FROM_LINK, "1");
            curTab = TURN_TAB;
        } else if (STEP2.equals(curStep)) {
            getPageCache().put(CURSTEP, STEP1);
            linkFilter = getImpLinkFilter(idStr, 1);
            getPageCache().put(FROM_LINK, "1");
            curTab = IMPORT_TAB;
        }
        // When the step is neither 2 nor 3, both values stay null: the cached filter is cleared
        // and a null tab key is passed on.
        getPageCache().put(OTHERFILTER, linkFilter);
        activeTab(curTab);
    }

    /**
     *
     * @param selects 选中数据
     */
    protected void showEpmPage(int[] selects) {
        // Finds the ETL task that shares the scheme's number, loads the data model named by its
        // datamodesrc, collects target field values for the selected rows and opens the trace page
        // in a new main tab.
        List<String> ids = getPriIdsBySelect(selects);
        Long schemeId = Long.valueOf(getPageCache().get(SCHEME_ID));
        Long modelId = Long.valueOf(getPageCache().get(MODEL_ID));
        Long busmodelId = Long.valueOf(getPageCache().get(BUS_MODEL_ID));
        String app = getPageCache().get(APP);
        String database = getPageCache().get(DATABASE);
        QFilter filter = new QFilter("id", "=", schemeId);
        DynamicObject scheme = QueryServiceHelper.queryOne("epdm_discheme",
                "number, issrc.number, targtype",
                new QFilter[]{filter});
        String taskNumber = scheme.getString("number");

        QFilter numberFilter = new QFilter("number", "=", taskNumber);
        DynamicObject task = QueryServiceHelper.queryOne("epdm_etl_task",
                "id,datamodesrc", new QFilter[]{numberFilter});
        // datamodesrc holds the id of the epdm_dm model record that is loaded next.
        Long id = task.getLong("datamodesrc");
        Long taskId = task.getLong("id");
        // 联查目标模型
        DynamicObject modelEpm = BusinessDataServiceHelper.loadSingle(id, "epdm_dm");

        String tarDatamodelNumber = modelEpm.getString("number");
        String issrc = scheme.getString("issrc.number");
        String targtype = scheme.getString("targtype");
        Map<String, Set<Object>> tarFields = getTarFields(issrc, targtype, schemeId, app, modelId, busmodelId, ids,
                database);
        //目标字段为实体维时，取原始实体值
        tarFields = dealByEntityTarFields(modelEpm, taskId, tarFields);

        log.info("showEpmPage is ::" + tarDatamodelNumber + ":" + JSONObject.toJSONString(tarFields));

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epdm_trace_main");
        formShowParameter.setCustomParam("tarDatamodelNumber", tarDatamodelNumber);
        formShowParameter.setCustomParam("tarFields", tarFields);

        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(),
                this.getView().getFormShowParameter().getAppId());
        this.getView().showForm(formShowParameter);

    }


    /**
     * Reads each selected row's value in the cached primary-key column; the value must be a
     * String, or the cast fails.
     */
    protected List<String> getPriIdsBySelect(int[] rows) {
        List<String> ids = new ArrayList<>(16);
        ReportList reportList = getControl("reportlistap");
        for (int i = 0; i < rows.length; i++) {
            DynamicObject rowData = reportList.getReportModel().getRowData(rows[i]);
            ids.add((String) rowData.get(getPageCache().get(PRIKEY)));
        }
        return ids;
    }

    /**
     * <pre>
     *     字段map key：字段名
     *     字段map value：字段值
     * </pre>
     *
     * @param issrc      源表类型
     * @param targtype   目标表类型
     * @param schemeId   方案id
     * @param app        应用
     * @param modelId    模型id
     * @param busmodelId 业务模型id
     * @param priIds     主键值
     * @param database   数据库
     *
     * @return 目标表字段值集合
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Set<Object>> getTarFields(String issrc, String targtype, Long schemeId, String app,
                                                    Long modelId, Long busmodelId, List<String> priIds, String database) {
        // Builds a field → values map for the trace page: values of the mapped source fields in
        // the selected import rows, plus a "dataField" entry listing the query's column names.
        String extendstable = getView().getPageCache().get(EXTENDSTABLE);
        Set<String> srcFields = new HashSet<>(16);
        // Mapped fields are fetched only for target types 1, 2 and 3; for any other type, the
        // result holds only the dataField entry.
        if ("1".equals(targtype) || "2".equals(targtype)
                || "3".equals(targtype)) {
            srcFields = (Set) DIDataHandleFactory.getDataHandleService(issrc)
                    .getMappingDim(schemeId, app, modelId, busmodelId).p1;
        }
        Map<String, Set<Object>> tarFields = new HashMap<>(16);
        BizTableRequest tableRequest = new BizTableRequest(extendstable, database, null);
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>(16);
        for (String src : srcFields) {
            BizDataModelRequest.SelectField field = new BizDataModelRequest.SelectField(src.toLowerCase(),
                    src.toLowerCase());
            selects.add(field);
        }
        List<QFilter> filters = new ArrayList<>();
        // For example, ids ["5", "9"] become the filter pk in (5, 9); an id that is not numeric
        // makes parseLong throw.
        QFilter filter = new QFilter(getView().getPageCache().get(PRIKEY).toLowerCase(), "in",
                priIds.stream().map(Long::parseLong).collect(Collectors.toList()));
        filters.add(filter);
        tableRequest.setSelects(selects);
        tableRequest.setFilters(filters);
        DataSet ds = DIIntegrationUtil.getDataSetByRequest(tableRequest, "getTarFields");

        if (ds != null) {
            try {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    for (String src : srcFields) {
                        Object value = row.get(src);
                        // Only String values are kept, so null and numeric values of a field add
                        // nothing, and a field with no String values gets no entry.
                        if (value instanceof String) {
                            Set<Object> objects = tarFields.computeIfAbsent(src, e -> new HashSet<>(16));
                            objects.add(value);
                        }
                    }
                }
            } finally {
                // Closing in finally releases the data set even when reading a row fails.
                ds.close();
            }
        }
        String columnNamesStr = getView().getPageCache().get(COLUMNNAMES);
        List<Object> fieldList = (List<Object>) JSONObject.parseObject(columnNamesStr, List.class);
        // COLUMNNAMES is the JSON list that beforeQuery cached for the last query.
        tarFields.put("dataField", fieldList.stream().collect(Collectors.toSet()));
        return tarFields;
    }

    /**
     * 获取导入链接过滤条件
     * @param idStr 1:转换id（fidnew），2:追溯id（ftraceid）
     * @param type 1:由转换联查导入，2:由报表联查导入
     */
    private String getImpLinkFilter(String idStr, int type) {
        // Builds an " and <pk> ..." fragment for the import table: type 1 resolves one import id
        // from a conversion id, type 2 resolves every import id recorded under a trace id, and any
        // other type yields "".
        String extendstable = getView().getPageCache().get(DIExecuteDetailPlugin.EXTENDSTABLE);
        String database = getPageCache().get(DIExecuteDetailPlugin.DATABASE);
        DBRoute dbRoute = new DBRoute(database);
        List<String> pkFileds = DIIntegrationUtil.getPrimaryKeys(dbRoute, extendstable);
        // After fexecuteid is removed, exactly one key must remain; none or several throw a
        // business exception.
        pkFileds = pkFileds.stream().filter(x -> !DEFAULT_PK.equals(x)).collect(Collectors.toList());
        if (pkFileds.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("源表主键信息未找到。", "EPDMDIExecuteDetailPlugin_18", "epm-epml-formplugin"));
        }
        if (pkFileds.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("源表主键超过两个，无法联查导入表。", "EPDMDIExecuteDetailPlugin_19", "epm-epml-formplugin"));
        }
        String primaryFiled = pkFileds.get(0);
        List<FieldInfo> filedInfos = DIIntegrationUtil.getFieldInfo(dbRoute, extendstable);
        Optional<FieldInfo> fieldInfoOpt = filedInfos.stream()
                .filter(x -> x.getFieldName().toLowerCase().equals(primaryFiled)).findFirst();

        if (!fieldInfoOpt.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("主键字段信息未找到。", "EPDMDIExecuteDetailPlugin_20", "epm-epml-formplugin"));
        }
        FieldInfo fieldInfo = fieldInfoOpt.get();
        String dataType = fieldInfo.getDataType();
        // For example, "bigint" or "int4" counts as numeric and "varchar" or "character varying"
        // as text; numeric is checked first by both builders.
        boolean isLongType = "long".equalsIgnoreCase(dataType) || "NUMBER".equalsIgnoreCase(dataType)
                || "bigint".equalsIgnoreCase(dataType) || "integer".equalsIgnoreCase(dataType)
                || dataType.toLowerCase().contains("int");
        boolean isStringType = "character varying".equalsIgnoreCase(dataType)
                || "varchar".equalsIgnoreCase(dataType)
                || "character".equalsIgnoreCase(dataType)
                || dataType.toLowerCase().contains("char");

        if (type == 1) {
            return idNewLink(idStr, primaryFiled, isLongType, isStringType, dataType);
        } else if (type == 2) {
            return idTraceLink(idStr, primaryFiled, isLongType, isStringType, dataType);
        }
        return "";
    }


    /**
     * Turns the import ids recorded for a trace id into an IN list, quoted for text keys.
     */
    private String idTraceLink(String idStr, String primaryFiled, boolean isLongType, boolean isStringType,
                               String dataType) {
        List<String> idImportList = getIdImportList(idStr);
        // With no ids, " and 1 = 0" keeps the fragment valid while matching no row; an unsupported
        // key type still throws below.
        if (idImportList.isEmpty() && (isLongType || isStringType)) {
            return " and 1 = 0";
        }
        StringBuilder sb = new StringBuilder(16);
        // For example, ids ["3", "7"] give " and fpk in (3,7)" for a numeric key and " and fpk in
        // ('3','7')" for a text key.
        sb.append(" and ").append(primaryFiled).append(" in (");

        if (isLongType) {
            for (int i = 0; i < idImportList.size(); i++) {
                sb.append(idImportList.get(i));
                if (i < idImportList.size() - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
            return sb.toString();
        } else if (isStringType) {
            for (int i = 0; i < idImportList.size(); i++) {
                sb.append("'").append(idImportList.get(i)).append("'");
                if (i < idImportList.size() - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
            return sb.toString();
        } else {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("主键类型“%1$s”不支持联查。", "EPDMDIExecuteDetailPlugin_21", "epm-epml-formplugin"), dataType));
        }
    }


    /**
     * Reads fimpid from every level-table row whose ftraceid equals the given id, in data-set
     * order; it returns an empty list when nothing matches or no data set comes back.
     */
    private List<String> getIdImportList(String idStr) {
        String table = getView().getPageCache().get(DIExecuteDetailPlugin.EXTENDSTABLE_CP);
        List<String> ids = new ArrayList<>(16);
        String database = getPageCache().get(DIExecuteDetailPlugin.DATABASE);
        BizTableRequest tableRequest = new BizTableRequest(table, database, null);
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>();
        BizDataModelRequest.SelectField fidnewField = new BizDataModelRequest.SelectField("fimpid", "fimpid");
        selects.add(fidnewField);
        List<QFilter> filters = new ArrayList<>();
        QFilter filter = new QFilter("ftraceid", "=", Long.parseLong(idStr));
        filters.add(filter);
        tableRequest.setSelects(selects);
        tableRequest.setFilters(filters);
        DataSet ds = DIIntegrationUtil.getDataSetByRequest(tableRequest, "getIdImportList");
        if (ds != null) {
            try {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    ids.add(row.getString("fimpid"));
                }
            } finally {
                ds.close();
            }
        }
        return ids;
    }

    /**
     * The import id is resolved before the type check, so a lookup failure comes before an
     * unsupported-type error.
     */
    private String idNewLink(String idStr, String primaryFiled, boolean isLongType, boolean isStringType,
                             String dataType) {
        Long idImport = getIdImport(idStr);
        if (isLongType) {
            return " and " + primaryFiled + " = " + idImport;
        } else if (isStringType) {
            return " and " + primaryFiled + " = '" + idImport + "'";
        } else {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("主键类型“%1$s”不支持联查。", "EPDMDIExecuteDetailPlugin_21", "epm-epml-formplugin"), dataType));
        }
    }

    /**
     * Long.valueOf throws NumberFormatException when no matching row gives an fimpid, because the
     * lookup then returns "".
     */
    private Long getIdImport(String idStr) {
        String extendstable = getView().getPageCache().get(DIExecuteDetailPlugin.EXTENDSTABLE_CP);
        String impId = getMatchDataId(extendstable, idStr);
        return Long.valueOf(impId);
    }


    /**
     * Returns the fimpid of the first row whose fidnew matches, or "" when there is no row or no
     * data set.
     */
    protected String getMatchDataId(String table, String fidNew) {
        String database = getPageCache().get(DIExecuteDetailPlugin.DATABASE);
        BizTableRequest tableRequest = new BizTableRequest(table, database, null);
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>();
        BizDataModelRequest.SelectField fidnewField = new BizDataModelRequest.SelectField("fimpid", "fimpid");
        selects.add(fidnewField);
        List<QFilter> filters = new ArrayList<>();
        QFilter filter = new QFilter("fidnew", "=", Long.parseLong(fidNew));
        filters.add(filter);
        tableRequest.setSelects(selects);
        tableRequest.setFilters(filters);
        DataSet ds = DIIntegrationUtil.getDataSetByRequest(tableRequest,
                "getMatchDataId");
        String fimpid = "";
        if (ds != null) {
            try {
                if (ds.hasNext()) {
                    Row row = ds.next();
                    fimpid = row.getString("fimpid");
                }
            } finally {
                ds.close();
            }
        }
        return fimpid;
    }

    /**
     * 页签切换
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        String tabKey = event.getTabKey();
        // Clears the model's changed flag before the new tab's search.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.setDataChanged(false);
        switch (tabKey) {
            case IMPORT_TAB:
                showImportEntryGridData();
                break;
            case TURN_TAB:
                showTurnEntryGridData();
                break;
            case EXPORT_TAB:
                showExportEntryGridData();
                break;
            default:
                break;
        }
    }

    /**
     * 查询分录（导入分录）
     */
    private void showImportEntryGridData() {
        // Stops, with a tip, when no execute record or table is cached.
        if (!checkCanChandgeLable()) {
            return;
        }
        getPageCache().put(CURSTEP, STEP1);
        // 非联查切换过来时清空过滤条件
        if (getPageCache().get(FROM_LINK) == null) {
            getPageCache().put(DIExecuteDetailPlugin.OTHERFILTER, null);
        }
        // The link flag applies to one switch only.
        getPageCache().put(FROM_LINK, null);
        // Signals to the next query that the tab changed.
        getPageCache().put(CLEAR_FILTER, "");
        this.doSearch();
        this.setLookEnable(false);

    }

    /*
      查询分录（转换分录）
     */
    private void showTurnEntryGridData() {
        if (!checkCanChandgeLable()) {
            return;
        }
        // 非联查切换过来时清空过滤条件
        if (getPageCache().get(FROM_LINK) == null) {
            getPageCache().put(DIExecuteDetailPlugin.OTHERFILTER, null);
        }
        getPageCache().put(FROM_LINK, null);
        getPageCache().put(CURSTEP, STEP2);
        getPageCache().put(CLEAR_FILTER, "");
        this.doSearch();
        // Viewing mapping detail is allowed only on the conversion tab.
        this.setLookEnable(true);
        this.setLinkEnable(Boolean.TRUE);
    }

    /*
      查询分录（导出分录）
     */
    private void showExportEntryGridData() {
        if (!checkCanChandgeLable()) {
            return;
        }
        getPageCache().put(CURSTEP, STEP3);
        // The export tab always starts from its default condition, whether or not the switch came
        // from a link.
        getPageCache().put(DIExecuteDetailPlugin.OTHERFILTER, DIExecuteDetailPlugin.OTHERFILTER_CONDITION);
        getPageCache().put(CLEAR_FILTER, "");
        this.doSearch();
        this.setLinkEnable(Boolean.TRUE);
        this.setLookEnable(false);

    }

    private boolean checkCanChandgeLable() {
        // Without an execute id, or before beforeQuery has cached the scheme table, the step stays
        // as it was and a tip is shown.
        if (getPageCache().get(EXECUTEID) == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择完整维度。", "EPDMDIExecuteDetailPlugin_22", "epm-epml-formplugin"),
                    2000);
            return false;
        } else if (getPageCache().get(EXTENDSTABLE) == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先导入数据。", "EPDMDIExecuteDetailPlugin_23", "epm-epml-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 设置联查可用性
     */
    private void setLinkEnable(boolean enable) {
        this.getView().setEnable(enable, BTN_LINK);
    }

    /**
     * 设置查看可用性
     */
    private void setLookEnable(boolean enable) {
        this.getView().setEnable(enable, BTN_LOOK);
    }

    /**
     * 目标字段为实体维时, 取原实体字段值
     *
     * @param modelEpm 目标数据模型
     * @param taskId 任务id
     * @param tarFields 目标字段值集合
     */
    protected Map<String,Set<Object>> dealByEntityTarFields(DynamicObject modelEpm, Long taskId,
                                                            Map<String,Set<Object>> tarFields){
        // Applies only to entity models with a non-empty field mapping; otherwise the map is
        // returned unchanged.
        if(EtlDataViewHelper.isEntity(modelEpm)){
            Map<String,String> midToSrcFieldMap =  EPDMETLTaskHelper.getMidToSrcFieldMap(taskId);
            if(MapUtils.isNotEmpty(midToSrcFieldMap)){
                Map<String,Set<Object>> newTarFields = new HashMap<>();
                for(Map.Entry<String,Set<Object>> entry : tarFields.entrySet()){
                    String newKey = midToSrcFieldMap.get(entry.getKey());
                    // Keys without a mapping, including dataField unless it is mapped, keep their
                    // name; if two keys map to the same name, one overwrites the other.
                    newTarFields.put(StringUtils.isNotEmpty(newKey) ? newKey : entry.getKey(), entry.getValue());
                }
                return newTarFields;
            }
        }
        return tarFields;
    }
}
