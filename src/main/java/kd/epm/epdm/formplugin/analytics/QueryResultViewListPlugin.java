/*
 * Shows the rows of an analysis query as a paged list, with columns built from that query's
 * headers and the data model's fields. beforeCreateListColumns must run first: it sets
 * formShowParameter and fieldKeyMap, stores the data model id in the page cache, and loads one
 * sample row to decide the columns. The list data provider then fetches one page per request
 * through getModelData, resetting to the first page when the filters change. Its returned objects
 * are placeholders holding only a line number and paging values. packageData fills each cell from
 * the page held in dataRows, and page-cache keys carry the row count and filter fingerprint across
 * requests.
 */
package kd.epm.epdm.formplugin.analytics;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;
import kd.epm.epdm.business.integratedmode.DataQueryIMUtils;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;
import kd.epm.epdm.common.enums.form.EpdmResultViewEnum;

/**
 * 结果查看，简单的分析模型显示
 */
public class QueryResultViewListPlugin extends AbstractBaseListPlugin {

    /**
     * 结果集缓存
     */
    private List<Map<String, Object>> dataRows = new ArrayList<>(8);

    /**
     * Sample rows (page 1, one row, no filters) used only to choose the columns; once set in this
     * instance they are not queried again.
     */
    private List<Map<String, Object>> createRows = null;

    /**
     * 创建缓存key
     */
    private static final String createCacheKey = "create_key";
    /**
     * 结果行数量统计缓存key
     */
    private static final String countCacheKey = "count_key";
    /**
     * 过滤器MD5缓存key
     */
    private static final String qfilterMD5CacheKey = "qfilter_md5_key";

    /**
     * 结果集表头缓存key
     */
    private static final String headersCacheKey = "headers_key";

    /**
     * Assigned in beforeCreateListColumns; getData, packageData and count read it, so they rely on
     * that method having run first in this instance.
     */
    private FormShowParameter formShowParameter;

    /**
     * Maps a model field key to its lower-cased label, which is the key used in the row maps;
     * packageData uses it to find a column's value.
     */
    private Map<String, String> fieldKeyMap;

    @Override
    public void initialize() {
        super.initialize();
        // Removes this user's saved settings for the epdm_result_view list on every
        // initialization, before any columns are built.
        UserConfigServiceHelper.clearSetting(UserUtils.getUserId(), "epdm_result_view");
        // Each time the list's filters are set, they are checked against the data model id that
        // beforeCreateListColumns stores under key_dataModelId.
        getBillList().addSetFilterListener(e -> {
            QueryDesignerControlHelper.validateQfilterValue(D.l(getPageCache().get("key_dataModelId")), e.getQFilters());
        });

    }

    /**
     * 设置表头
     *
     * @param args
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        formShowParameter = getView().getFormShowParameter();
        // The sample rows come from the page cache under create_key_<analysisId> (for analysis 42,
        // "create_key_42") or, failing that, from a fresh one-row query whose result is then
        // cached as JSON.
        if (null == createRows) {
            long analysisId = D.l(formShowParameter.getCustomParam("analysisId"));
            String cacheKey = createCacheKey + "_" + analysisId;
            String json = getPageCache().get(cacheKey);
            // A cached value is accepted only if it looks like a JSON array; any other text
            // triggers a new query.
            if (StringUtils.isEmpty(json) || !json.startsWith("[")) {
                createRows = getModelData(getView().getFormShowParameter(), 1, 1, 0, null);
                if (null != createRows) {
                    getPageCache().put(cacheKey, JSON.toJSONString(createRows));
                }
            } else {
                // Each JSON object is copied into a HashMap, so when columns fall back to a row's
                // keys their order is the map's iteration order.
                JSONArray jsonArray = JSONArray.parseArray(json);
                if (null != jsonArray && !jsonArray.isEmpty()) {
                    createRows = new ArrayList<>(1);
                    for (int i = 0; i < jsonArray.size(); i++) {
                        Map<String, Object> row = new HashMap<>(8);
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        row.putAll(jsonObject);
                        createRows.add(row);
                    }
                }
            }
        }
        LinkedHashMap<String, String> fieldNameMap = new LinkedHashMap<>(10);

        // With no sample row, or an empty one, the list gets a single "#" column.
        if (null == createRows || createRows.isEmpty() || null == createRows.get(0) || createRows.get(0).isEmpty()) {
            fieldNameMap.put("#", "#");
        } else {
            if (null != getView().getFormShowParameter()) {
                // Headers are looked up in order: the "headers" custom parameter (the list
                // queryRowsData fills), then the JSON under headers_key, then the keys of the
                // first sample row. An empty header list also falls back to the row keys, and
                // blank headers are removed.
                Object hObj = getView().getFormShowParameter().getCustomParam("headers");
                if (null == hObj) {
                    String headerStr = getPageCache().get(headersCacheKey);
                    hObj = StringUtils.isNotEmpty(headerStr) ? JSONUtils.parse(headerStr, List.class) : null;
                }
                if (hObj instanceof JSONArray) {
                    JSONArray headers = (JSONArray) hObj;
                    if (!headers.isEmpty()) {
                        headers.removeIf(e -> null == e || StringUtils.isEmpty(e.toString()));
                        headers.forEach(k -> {
                            String s = fieldNameMap.put(k.toString(), k.toString());
                        });
                    } else {
                        // 存储为空则直接显示数据集中的字段
                        createRows.get(0).forEach((k, v) -> {
                            String s = fieldNameMap.put(k, k);
                        });
                    }
                } else if (hObj instanceof List) {
                    List<String> headers = (List) hObj;
                    if (!headers.isEmpty()) {
                        headers.removeIf(e -> null == e || StringUtils.isEmpty(e));
                        headers.forEach(k -> {
                            String s = fieldNameMap.put(k, k);
                        });
                    } else {
                        // 存储为空则直接显示数据集中的字段
                        createRows.get(0).forEach((k, v) -> {
                            String s = fieldNameMap.put(k, k);
                        });
                    }
                } else {
                    createRows.get(0).forEach((k, v) -> {
                        String s = fieldNameMap.put(k, k);
                    });
                }
            } else {
                createRows.get(0).forEach((k, v) -> {
                    String s = fieldNameMap.put(k, k);
                });
            }
        }
        // The sequence column is always added first; packageData fills it with the line number.
        args.addListColumn(BillListUtil.createDynamicTextListColumn("epdm_re_seq", ResManager.loadKDString("序号", "QueryResultViewListPlugin_1", "epm-epml-formplugin")));
        // 模型字段信息处理
        String pageId = (String) formShowParameter.getCustomParam("pageId");
        Long analysisId = D.l(formShowParameter.getCustomParam("analysisId"));
        DynamicObject dy = QueryDesignerControlHelper.getAnalysisCache(pageId);
        // The data model id is resolved from the analysis cached for the opening page and is
        // stored so that the filter listener can validate against it.
        Long dataModelId = QueryDesignerControlHelper.getDataModelId(dy, analysisId, getView().getPageId());

        getPageCache().put("key_dataModelId", D.s(dataModelId));
        List<Map<String, Object>> fields = IDUtils.isNotNull(dataModelId) ?
                EtlFieldSelectFormPluginHelper.getFieldsByDataModel(dataModelId, null, null) : Collections.EMPTY_LIST;
        // For combo models that are not deployed, the field list is filled by DataQueryIMUtils. An
        // empty result shows an error, but the columns are still built from the headers.
        if (DataQueryIMUtils.isCombo(D.l(dataModelId)) && !DataQueryIMUtils.isDeploy(D.l(dataModelId))) {
            DataQueryIMUtils.getFields(D.l(dataModelId), fields);
            if (CollectionUtils.isEmpty(fields)) {
                getView().showErrorNotification(ResManager.loadKDString("模型未配置字段。", "QueryResultViewListPlugin_3", "epm-epml-formplugin"));
            }
        }
        // Two lookups are built from the same fields, and on a duplicate key the first entry wins.
        // For field "f001" labelled "Amount", this gives {"amount":"f001"}, and the next map gives
        // {"f001":"amount"}.
        Map<String, String> fieldLabelMap = fields.stream().collect(Collectors.toMap(
                e -> ((String) e.get("label")).toLowerCase(Locale.ROOT),
                e -> (String) e.get("field"),
                (k1, k2) -> k1));
        fieldKeyMap = fields.stream().collect(Collectors.toMap(
                e -> (String) e.get("field"),
                e -> ((String) e.get("label")).toLowerCase(Locale.ROOT),
                (k1, k2) -> k1));
        List<IListColumn> columns = new ArrayList<>(fieldNameMap.size());

        // Fields returned here get no data type below, so their columns are built without a typed
        // filter.
        Map<String, String> noFilterColumns = QueryDesignerControlHelper.getNoFilterModelFieldMetric(dataModelId);
        for (Map.Entry<String, String> entry : fieldNameMap.entrySet()) {
            // 字段名称（显示名称）
            String labelValue = entry.getValue();
            // A field matches when its label, after validityASLabel, equals the header regardless
            // of case.
            Map<String, Object> field = fields.stream().filter(e -> labelValue.equalsIgnoreCase(ModelUtils.validityASLabel(D.s(e.get("label"))))).findFirst().orElseGet(() -> null);
            // 从数据模型中过滤出当前字段的数据类型

            String dataType = null != field && !noFilterColumns.containsKey((String) field.get("field")) ? (String) field.get("data_type") : null;
            // 字段的键值（编码）
            String fieldKey = fieldLabelMap.get(labelValue);
            // fieldLabelMap is looked up with the header text as it stands. If there is no match,
            // the header becomes the column key and the type is dropped: header "Total" with no
            // mapping gives key "Total" and a null type.
            dataType = StringUtils.isEmpty(fieldKey) ? null : dataType;
            fieldKey = StringUtils.isEmpty(fieldKey) ? labelValue : fieldKey;
            // 列信息
            IListColumn column = BillListUtil.createDynamicTextListColumnByFilter(fieldKey, labelValue, DataModelFieldDataTypeEnum.getFilterDataType(dataType));
            args.addListColumn(column);
            columns.add(column);
        }

        // Flex dimensions are derived from the new columns only when the list context has none
        // yet.
        if (MapUtils.isEmpty(getBillList().getContext().getExtendedFlexDimensionsList())) {
            getBillList().getContext().putExtendedFlexDimensions(BillListUtil.getExtendedFlexDimensions("flexDims", columns));
        }
    }

    /**
     * 设置数据加载提供器
     *
     * @param args
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // 使用自带的实现
        args.setListDataProvider(new ListDataProvider() {

            // Empty body: the list's sort expression is discarded, so column sorting never reaches
            // the query.
            public void setOrderByExpr(String orderByExpr) {
            }

            @Override
            public DynamicObjectCollection getData(int offset, int limit) {

                QFilter[] qFilters = getQueryBuilder().getFilters();

                // The filters are fingerprinted with an MD5 and compared with the stored one; on a
                // change, paging restarts at offset 0 and page 1.
                String newQfilterMd5 = QueryDesignerControlHelper.getQFilterMD5(qFilters);
                if (!Objects.equals(getPageCache().get(qfilterMD5CacheKey), newQfilterMd5)) {
                    offset = 0;// 过滤被修改则处理为从0开始
                    getBillList().getEntryState().setCurrentPageIndex(1);// 过滤被修改则处理为从第1页开始
                }

                // Converts the offset to a 1-based page number: offset 40 with limit 20 gives page
                // 3.
                int page = offset / limit + 1;

                // 基础属性
                getPageCache().put(qfilterMD5CacheKey, newQfilterMd5);
                // The serialized filters are also published to the parent view's page cache under
                // qfilter_key.
                getView().getParentView().getPageCache().put("qfilter_key", QueryDesignerControlHelper.getQFiltersToSeria(qFilters));

                //计数
                int total = getRealCount();
                dataRows = getModelData(formShowParameter, page, limit, total, qFilters);

                // 仅支持每次返回一页数据，避免界面多次请求
                int size = Math.min((total - offset), limit);

                List<DynamicObject> objects = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(EpdmResultViewEnum.getFormId());
                    dy.set(EpdmResultViewEnum.line.s(), offset + i + 1);
                    dy.set(EpdmResultViewEnum.start.s(), offset);
                    dy.set(EpdmResultViewEnum.limit.s(), limit);
                    objects.add(dy);
                }
                // With no rows, a fresh object supplies the collection's type.
                if (objects.isEmpty()) {
                    DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(EpdmResultViewEnum.getFormId());
                    return new DynamicObjectCollection(dy.getDynamicObjectType(), dy, objects);
                }
                return new DynamicObjectCollection(objects.get(0).getDynamicObjectType(), objects.get(0), objects);
            }

            /**
             * 当前实例的实际总行数
             * @return
             */
            @Override
            public int getRealCount() {
                // Combo models store their full size under data_model_combo_size in queryRowsData;
                // when that is present it takes precedence over count.
                String s = getPageCache().get("data_model_combo_size");
                if (!StringUtils.isEmpty(s)) {
                    return Integer.parseInt(s);
                }
                return count(getQueryBuilder().getFilters());
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject rowData = e.getRowData();
        AbstractColumnDesc column = (AbstractColumnDesc) e.getSource();
        String fieldKey = column.getFieldKey();
        // The epdm_result_view_number column is hidden whenever one of its cells is packaged.
        if ("epdm_result_view_number".equals(fieldKey)) {
            getView().setVisible(false, fieldKey);
        }
        // A model field key is translated to the lower-cased label that keys the row maps; keys
        // with no mapping are used unchanged.
        String fieldLabel = null != fieldKeyMap ? fieldKeyMap.get(fieldKey) : null;
        if (StringUtils.isNotEmpty(fieldLabel)) {
            fieldKey = fieldLabel;
        }
        //因为要排除 index处理
        int offset = 1 + D.i(rowData.get(EpdmResultViewEnum.start.s()));
        // 行号
        int idx = D.i(rowData.get(EpdmResultViewEnum.line.s()));
        long analysisId = D.l(formShowParameter.getCustomParam("analysisId"));
        String cacheKey = getCountCacheKey(analysisId);
        // The count is read under the current filter key. A missing or zero count, or a line
        // beyond it, leaves the cell unformatted.
        int count = D.i(getPageCache().get(cacheKey));
        if (count <= 0 || idx > count) {
            return;
        }
        if ("epdm_re_seq".equalsIgnoreCase(fieldKey)) {
            e.setFormatValue(idx);
        } else {
            int i = idx - offset;
            if (null == dataRows || dataRows.size() <= i || i < 0) {
                return;
            }
            Object value = dataRows.get(i).get(fieldKey);
            // 大数值以字符串形式显示
            if (value instanceof BigDecimal || value instanceof Long) {
                e.setFormatValue(D.s(value));
            } else {
                e.setFormatValue(value);
            }

        }
    }

    /**
     * 获取结果集（总行数）缓存key
     *
     * @param analysisId 分析id
     * @return
     */
    private String getCountCacheKey(long analysisId) {
        // Analysis 42 with filter MD5 "abc" gives "count_key_42_abc"; with no stored MD5 it gives
        // "count_key_42".
        String cacheKey = countCacheKey + "_" + analysisId;
        String qfilterMd5 = getPageCache().get(qfilterMD5CacheKey);
        if (StringUtils.isNotEmpty(qfilterMd5)) {
            cacheKey = cacheKey + "_" + qfilterMd5;
        }
        return cacheKey;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getModelData(FormShowParameter formShowParameter, int page, int size, int total, QFilter[] qFilters) {
        List<Map<String, Object>> dataRows = new ArrayList<>(4);
        // Rows passed in the "rows" custom parameter are sliced by page: 45 rows with page 3 and
        // size 20 give subList(40, 45). A size of 0 or less keeps all rows, and a non-list value
        // yields an empty list.
        Object rows = formShowParameter.getCustomParam("rows");
        if (null == rows) {
            rows = queryRowsData(formShowParameter, page, size, total, qFilters);
        } else if (rows instanceof List && size > 0) {
            List<?> allRows = (List<?>) rows;
            rows = allRows.subList(Math.min(allRows.size(), (page - 1) * size), Math.min(allRows.size(), page * size));
        }
        if (rows instanceof List) {
            dataRows = (List<Map<String, Object>>) rows;
        }
        return dataRows;
    }

    private List<Map<String, Object>> queryRowsData(FormShowParameter formShowParameter, int page, int size, int total, QFilter[] qFilters) {
        LinkedList<String> headers = new LinkedList<>();
        // The empty header list is put into the custom parameters before the query fills it, so
        // beforeCreateListColumns later reads the filled list. It is also cached as JSON at the
        // end.
        formShowParameter.setCustomParam("headers", headers);
        // A size below 1 is replaced by the "size" custom parameter.
        int customSize = (Integer) formShowParameter.getCustomParam("size");
        if (size < 1) {
            size = customSize;
        }
        boolean widthDef = (Boolean) formShowParameter.getCustomParam("widthDef");
        String pageId = (String) formShowParameter.getCustomParam("pageId");
        long analysisId = D.l(formShowParameter.getCustomParam("analysisId"));

        DynamicObject dy = QueryDesignerControlHelper.getAnalysisDy(analysisId, pageId);
        Map<String, Object> logCfg = new HashMap<>();
        logCfg.put("session", QueryDesignerControlHelper.getExportSession(pageId));
        logCfg.put("creatorid", UserUtils.getUserId());
        logCfg.put("analysis", analysisId);
        List<Map<String, Object>> data = new ArrayList<>(0);
        // For undeployed combo models, the whole result is queried at once, and its size is stored
        // as both the combo size and the filter-keyed count before it is sliced in memory. The
        // analysisId parameter is then replaced by the analysis object's id, which changes later
        // cache keys.
        if (dy != null && DataQueryIMUtils.isCombo(dy.getLong("model_id"))
                && !DataQueryIMUtils.isDeploy(dy.getLong("model_id"))) {
            data = DataQueryIMUtils.query(dy);
            getView().getPageCache().put("data_model_combo_size", data.size() + "");
            String cacheKey = getCountCacheKey(analysisId);
            getView().getPageCache().put(cacheKey, data.size() + "");
            data = data.subList(Math.min(data.size(), (page - 1) * size), Math.min(data.size(), page * size));
            formShowParameter.setCustomParam("analysisId", dy.getLong("id"));
        } else {
            // Other models are queried page by page, with the headers list to fill, the total, the
            // filters and the log settings.
            data = QueryDesignerControlHelper.queryData(dy, analysisId, getView().getPageId(), headers, page, size, total, widthDef, qFilters, logCfg);
        }
        getPageCache().put(headersCacheKey, JSONUtils.toString(headers));
        return data;
    }

    private int count(QFilter[] qFilters) {

        long analysisId = D.l(formShowParameter.getCustomParam("analysisId"));
        String cacheKey = getCountCacheKey(analysisId);

        Object rows = formShowParameter.getCustomParam("rows");
        int count = 0;
        // For in-memory rows, the count is their size; it is cached and returned without the size
        // cap.
        if (null != rows && rows instanceof List) {
            count = ((List<Map<String, Object>>) rows).size();
            getPageCache().put(cacheKey, count + "");
            return count;
        }

        // A cached count is reused only when it is at least 1, so a zero count is recomputed on
        // every call.
        count = D.i(getPageCache().get(cacheKey));
        if (count >= 1) {
            return count;
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String pageId = (String) formShowParameter.getCustomParam("pageId");

        // The analysis comes from the page cache for the opening page, or else is loaded by id;
        // with neither, the count is 0.
        DynamicObject dy = QueryDesignerControlHelper.getAnalysisCache(pageId);
        if (dy == null && analysisId > 0) {
            dy = EpdmAnalysisEnum.get().loadSingle(analysisId, true);
        }
        if (dy == null) {
            return 0;
        }
        count = QueryDesignerControlHelper.count(dy, null, qFilters);

        // A positive "size" parameter caps the count: with size 100 and 250 matching rows, 100 is
        // cached and returned.
        int customSize = (Integer) formShowParameter.getCustomParam("size");
        if (customSize > 0 && customSize < count) {
            count = customSize;
        }
        getPageCache().put(cacheKey, count + "");
        return count;

    }
}
