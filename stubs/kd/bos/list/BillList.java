// Stand-in for the host platform's bill list control (kd.bos). A refresh marks the list; the host then
// loads it once, as the browser asks: columns, filters and data provider come from the list plug-ins,
// then the page of rows is packaged cell by cell and shown, 20 rows a page.
package kd.bos.list;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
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

    private String orderBy;

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private Object focusRowPkId;

    private int start;

    private List<Map<String, Object>> rows = new ArrayList<>();

    public String getEntityId() {
        return ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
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

    /** The user selects rows; the last one has the focus. */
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
            selectedRows.add(new ListSelectedRow(id, number == null ? null : number.toString(), position < 0 ? -1 : start + position));
            focusRowPkId = id;
        }
    }

    /** The selected row that has the focus, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.stream().filter(row -> row.getPrimaryKeyValue().equals(focusRowPkId)).findFirst().orElse(null);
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

        SetFilterEvent filterEvent = new SetFilterEvent(this);
        listPlugins().forEach(plugin -> plugin.setFilter(filterEvent));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        listPlugins().forEach(plugin -> plugin.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        DynamicObjectType returnType = new DynamicObjectType(getEntityId());
        getEntityType().getProperties().forEach(returnType::addProperty);
        provider.setQueryBuilder(new QueryBuilder(getEntityId(), returnType, filterEvent.getQFilters().toArray(new QFilter[0]), orderBy));
        DynamicObjectCollection page = provider.getData(start, PAGE_SIZE);
        int count = provider.getRealCount();

        BeforePackageDataEvent before = new BeforePackageDataEvent(this, page);
        listPlugins().forEach(plugin -> plugin.beforePackageData(before));
        rows = new ArrayList<>();
        List<String> shown = new ArrayList<>();
        for (DynamicObject rowData : page) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", rowData.getPkValue());
            for (IListColumn column : columns) {
                String key = column.getListFieldKey();
                Object value = rowData.get(key);
                value = value instanceof DynamicObject ? ((DynamicObject) value).get("name") : value;
                PackageDataEvent cell = new PackageDataEvent(new AbstractColumnDesc(key) {
                }, rowData, value);
                listPlugins().forEach(plugin -> plugin.packageData(cell));
                row.put(key, cell.getFormatValue());
            }
            rows.add(row);
            List<Object> cells = new ArrayList<>(row.values());
            shown.add(cells.subList(1, cells.size()).toString());
        }
        HostLog.add(getKey() + " shows " + (start > 0 ? "from " + (start + 1) + " " : "") + page.size() + " of " + count + " " + getEntityId() + ": " + String.join(" ", shown));
    }
}
