// Stand-in for the host platform's bill list control (kd.bos). A refresh marks the list; the host then
// loads it once, as the browser asks: columns, filter panel (once), filters and data provider come
// from the list plug-ins and the list's listeners (the filters the user set among them),
// then the page of rows is packaged cell by cell and shown, 20 rows a page. A list of an entity metadata
// does not name shows the fields of its rows. A list on a plain form lists the entity metadata.json gives
// it there ("lists").
package kd.bos.list;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostLog;
import kd.bos.servicehelper.MetadataServiceHelper;

public class BillList extends Control {

    public static final String KEY = "billlistap";

    private static final int PAGE_SIZE = 20;

    private boolean loaded;

    private boolean filterPanelBuilt;

    private String orderBy;

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private Object focusRowPkId;

    private int start;

    private final ListFilterParameter filterParameter = new ListFilterParameter();

    private final List<Consumer<BeforeCreateListColumnsArgs>> createListColumnsListeners = new ArrayList<>();

    private final List<CreateListDataProviderListener> createListDataProviderListeners = new ArrayList<>();

    private final List<Consumer<BeforePackageDataEvent>> beforePackageDataListeners = new ArrayList<>();

    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();

    private final List<Consumer<EventObject>> selectAllListeners = new ArrayList<>();

    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    private final Context context = new Context();

    private String billFormId;

    private QFilter filter;

    private final Map<String, QFilter> userFilters = new LinkedHashMap<>();

    private boolean selectedAll;

    private boolean enableCustomSum = true;

    public void addCreateListColumnsListener(Consumer<BeforeCreateListColumnsArgs> listener) {
        createListColumnsListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        createListDataProviderListeners.add(listener);
    }

    public void addBeforePackageDataListener(Consumer<BeforePackageDataEvent> listener) {
        beforePackageDataListeners.add(listener);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** The user clicks the link of a cell: the hyperlink listeners are told. */
    public void hyperLinkClick(HyperLinkClickEvent event) {
        new ArrayList<>(hyperLinkListeners).forEach(listener -> listener.hyperLinkClick(event));
    }

    /** A filter of the list's own, kept with it. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /**
     * The user filters the list from a place of the page (its filter panel, its group tree; a null filter
     * takes that one away): the list shows its first page again.
     */
    public void filterBy(String place, QFilter filter) {
        if (filter == null) {
            userFilters.remove(place);
        } else {
            userFilters.put(place, filter);
        }
        start = 0;
        loaded = false;
    }

    /** The bill entity the list shows, in place of the one it opened with. */
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setEntityId(String entityId) {
        this.billFormId = entityId;
    }

    public void setEntryEntity(String entryEntity) {
    }

    public void changeBillFormId(String billFormId) {
        this.billFormId = billFormId;
        refresh();
    }

    /** Turns the list to a page (from 0). */
    public void setPageIndex(int pageIndex) {
        start = pageIndex * PAGE_SIZE;
    }

    public Context getContext() {
        return context;
    }

    public void addListRowSelectAllListeners(Consumer<EventObject> listener) {
        selectAllListeners.add(listener);
    }

    /** Whether the user selected all rows with the select-all box. */
    public boolean isSelectedAll() {
        return selectedAll;
    }

    public void setEnableCustomSum(boolean enableCustomSum) {
        this.enableCustomSum = enableCustomSum;
    }

    @Override
    public void resetListeners() {
        super.resetListeners();
        selectAllListeners.clear();
        setFilterListeners.clear();
        hyperLinkListeners.clear();
        createListColumnsListeners.clear();
        createListDataProviderListeners.clear();
        beforePackageDataListeners.clear();
        packageDataListeners.clear();
    }

    /** The filters and order the list last loaded with. */
    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    private List<Map<String, Object>> rows = new ArrayList<>();

    /** The entity listed: set, else the one metadata.json gives the list on its form ("lists"), else the list page's. */
    public String getEntityId() {
        if (billFormId != null) {
            return billFormId;
        }
        com.alibaba.fastjson.JSONObject form = MetadataServiceHelper.section("entities").getJSONObject(getView().getFormShowParameter().getFormId());
        String listed = form == null || form.getJSONObject("lists") == null ? null : form.getJSONObject("lists").getString(getKey());
        return listed != null ? listed : ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
    }

    /** The entity whose rows the list shows. */
    public String getEntryEntity() {
        return getEntityId();
    }

    /** The rows of the page shown. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            Object number = rows.get(i).get("number");
            all.add(new ListSelectedRow(rows.get(i).get("id"), number == null ? null : number.toString(), start + i));
        }
        return all;
    }

    /** The rows shown from start (a count of them at most), as {rows: [[the text of each column]]}. */
    public Map<String, Object> getQingData(int from, int count) {
        List<List<Object>> cells = new ArrayList<>();
        for (Map<String, Object> row : rows.subList(Math.min(from, rows.size()), Math.min(from + count, rows.size()))) {
            List<Object> values = new ArrayList<>(row.values());
            cells.add(values.subList(1, values.size()));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("rows", cells);
        return data;
    }

    /** Colours cells; reported. */
    public void setCellStyle(List<CellStyle> styles) {
        if (!styles.isEmpty()) {
            HostLog.add(getKey() + " cell styles: " + styles);
        }
    }

    public EntityType getEntityType() {
        return MetadataServiceHelper.getDataEntityType(getEntityId());
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void refresh() {
        loaded = false;
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** The user selects rows (each with its number and name); the last one has the focus. */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            Object id = MemoryStore.idOf(pk);
            int position = -1;
            for (int i = 0; i < rows.size() && position < 0; i++) {
                position = id.equals(MemoryStore.idOf(rows.get(i).get("id"))) ? i : -1;
            }
            Map<String, Object> stored = MemoryStore.find(getEntityId(), id);
            Object number = position >= 0 && rows.get(position).get("number") != null ? rows.get(position).get("number")
                    : stored == null ? null : stored.get("number");
            Object name = position >= 0 && rows.get(position).get("name") != null ? rows.get(position).get("name")
                    : stored == null ? null : stored.get("name");
            ListSelectedRow row = new ListSelectedRow(id, number == null ? null : number.toString(), position < 0 ? -1 : start + position);
            row.setName(name == null ? null : name.toString());
            selectedRows.add(row);
            focusRowPkId = id;
        }
    }

    /** The selected row that has the focus, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.stream().filter(row -> row.getPrimaryKeyValue().equals(focusRowPkId)).findFirst().orElse(null);
    }

    /** The state of the list's pages. */
    public EntryState getEntryState() {
        return pageIndex -> start = (pageIndex - 1) * PAGE_SIZE;
    }

    /** The page the list is on. */
    public interface EntryState {

        void setCurrentPageIndex(int pageIndex);
    }

    /** The user turns to a page (from 1). */
    public void showPage(int page) {
        start = (page - 1) * PAGE_SIZE;
        loaded = false;
    }

    /** The rows shown: the id and the text of each column. */
    public List<Map<String, Object>> getRows() {
        return rows;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> plugins = new ArrayList<>();
        for (IFormPlugin plugin : ((FormView) getView()).getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                plugins.add((AbstractListPlugin) plugin);
            }
        }
        return plugins;
    }

    /** Loads the list if it is new or was refreshed since it last loaded. */
    public void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        JSONArray declared = MetadataServiceHelper.section("entities").getJSONObject(getEntityId()) == null ? null
                : MetadataServiceHelper.section("entities").getJSONObject(getEntityId()).getJSONArray("columns");
        List<IListColumn> columns = new ArrayList<>();
        for (Object key : declared == null ? Arrays.asList("number", "name") : declared) {
            columns.add(new ListColumn((String) key));
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, columns);
        listPlugins().forEach(plugin -> plugin.beforeCreateListColumns(columnArgs));
        createListColumnsListeners.forEach(listener -> listener.accept(columnArgs));
        List<IListColumn> shownColumns = columnArgs.getListColumns();
        shownColumns.removeIf(column -> column instanceof ListColumn && ((ListColumn) column).getVisible() == 0);
        if (!filterPanelBuilt) {
            filterPanelBuilt = true;
            FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(this);
            listPlugins().forEach(plugin -> plugin.filterContainerInit(filterArgs));
        }

        SetFilterEvent filterEvent = new SetFilterEvent(this);
        if (filter != null) {
            filterEvent.getQFilters().add(filter);
        }
        filterEvent.getQFilters().addAll(filterParameter.takeSetQFilters());
        filterEvent.getQFilters().addAll(userFilters.values());
        listPlugins().forEach(plugin -> plugin.setFilter(filterEvent));
        setFilterListeners.forEach(listener -> listener.setFilter(filterEvent));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        listPlugins().forEach(plugin -> plugin.beforeCreateListDataProvider(providerArgs));
        createListDataProviderListeners.forEach(listener -> listener.createListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        DynamicObjectType returnType = new DynamicObjectType(getEntityId());
        getEntityType().getProperties().forEach(returnType::addProperty);
        String order = filterEvent.getOrderBy() == null ? orderBy : filterEvent.getOrderBy();
        QueryBuilder query = new QueryBuilder(getEntityId(), returnType, filterEvent.getQFilters().toArray(new QFilter[0]), order);
        query.setSelectFields("id," + shownColumns.stream().map(IListColumn::getListFieldKey).collect(java.util.stream.Collectors.joining(",")));
        provider.setQueryBuilder(query);
        List<ListField> listFields = new ArrayList<>();
        for (IListColumn column : shownColumns) {
            IDataEntityProperty property = getEntityType().getProperty(column.getListFieldKey());
            listFields.add(new ListField(column.getListFieldKey(), property == null ? new DynamicProperty(column.getListFieldKey()) : property));
        }
        provider.setListFields(listFields);
        filterParameter.getQFilters().clear();
        filterParameter.getQFilters().addAll(Arrays.asList(provider.getQueryBuilder().getFilters()));
        filterParameter.setOrderBy(order);
        DynamicObjectCollection page = provider.getData(start, PAGE_SIZE);
        int count = provider.getRealCount();
        if (!MetadataServiceHelper.exists(getEntityId()) && !page.isEmpty() && declared == null) {
            // An entity metadata does not name (one generated for a data model): the fields of its rows.
            shownColumns.removeIf(column -> "number".equals(column.getListFieldKey()) || "name".equals(column.getListFieldKey()));
            page.get(0).values().keySet().stream().filter(key -> !"id".equals(key)).forEach(key -> shownColumns.add(new ListColumn(key)));
        }

        BeforePackageDataEvent before = new BeforePackageDataEvent(this, page);
        listPlugins().forEach(plugin -> plugin.beforePackageData(before));
        beforePackageDataListeners.forEach(listener -> listener.accept(before));
        rows = new ArrayList<>();
        List<String> shown = new ArrayList<>();
        for (DynamicObject rowData : page) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", rowData.getPkValue());
            for (IListColumn column : shownColumns) {
                String key = column.getListFieldKey();
                Object value = rowData.get(key);
                value = value instanceof DynamicObject ? ((DynamicObject) value).get("name") : value;
                PackageDataEvent cell = new PackageDataEvent(getEntityType().getProperty(key) instanceof BasedataProp
                        ? new BaseDataColumnDesc(key) : new ColumnDesc(key), rowData, value);
                listPlugins().forEach(plugin -> plugin.packageData(cell));
                packageDataListeners.forEach(listener -> listener.accept(cell));
                row.put(key, cell.getFormatValue() == null ? "" : cell.getFormatValue());
            }
            rows.add(row);
            List<Object> cells = new ArrayList<>(row.values());
            shown.add(cells.subList(1, cells.size()).toString());
        }
        HostLog.add(getKey() + " shows " + (start > 0 ? "from " + (start + 1) + " " : "") + page.size() + " of " + count + " " + getEntityId() + ": " + String.join(" ", shown));
    }

    /** The list's context: the entry entities it shows, and the flexible dimensions of its columns. */
    public static class Context {

        private final List<Object> entryEntityDtos = new ArrayList<>();

        private final Map<String, Object> extendedFlexDimensions = new LinkedHashMap<>();

        public List<Object> getEntryEntityDtos() {
            return entryEntityDtos;
        }

        public Map<String, Object> getExtendedFlexDimensionsList() {
            return extendedFlexDimensions;
        }

        public void putExtendedFlexDimensions(Map<String, Object> dimensions) {
            extendedFlexDimensions.putAll(dimensions);
        }
    }
}
