/*
 * Pick-list dialog. Before binding, it builds a select from the table, fields, where, order and
 * dbRoute custom parameters, runs it through EPDMDBService for datamodelId, and fills the
 * entryentity grid with code and name rows. Clicking btnok returns the code of the first selected
 * row to the parent and closes; with no selection it shows a tip and stays open.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.common.service.EPDMDBService;

/**
 * 数据模型数据查询
 */
public class DataModelDataQueryPlugin extends AbstractBaseFormPlugin {
    /**
     * code and name serve as the keys of the fields parameter, the SQL column aliases, the row map
     * keys and the grid field keys.
     */
    public final String CODE = "code";
    public final String NAME = "name";

    @Override
    public void initialize() {
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if("btnok".equals(key)){
            EntryGrid entryGrid = getView().getControl("entryentity");
            int[] selectRow = entryGrid.getSelectRows();
            if(selectRow == null || selectRow.length == 0){
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                        "DataModelDataQueryPlugin_1",
                        "epm-epml-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> para = new HashMap<>();
            // Only the first selected row is returned, even when several are selected.
            para.put(CODE, getModel().getValue(CODE,selectRow[0]));
            getView().returnDataToParent(para);
            getView().close();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        List<Map<String, Object>> data = this.getData(this.getView().getFormShowParameter());
        // An empty result leaves the grid as it is, without clearing existing rows.
        if (data.isEmpty()) {
            return;
        }
        // Rows are cleared and then exactly data.size() rows are created, so row i of the grid
        // matches element i of the list.
        this.getModel().deleteEntryData("entryentity");
        this.getModel().batchCreateNewEntryRow("entryentity", data.size());

        for(int i = 0; i < data.size(); ++i) {
            Map<String, Object> map = data.get(i);
            this.getModel().setValue("code", map.get("code"), i);
            this.getModel().setValue("name", map.get("name"), i);
        }
    }

    /**
     * 返回查询数据
     * @param formShowParameter
     * @return
     */
    private List<Map<String, Object>> getData(FormShowParameter formShowParameter) {
        final String table = (String) formShowParameter.getCustomParam("table");
        final Map<String, String> fieldMap = (Map<String, String>) formShowParameter.getCustomParam("fields");
        final String order = (String) formShowParameter.getCustomParam("order");
        final String where = (String) formShowParameter.getCustomParam("where");
        final String dbRoute = (String) formShowParameter.getCustomParam("dbRoute");
        final Long datamodelId = IDUtils.toLong(formShowParameter.getCustomParam("datamodelId"));

        final StringBuilder sql = new StringBuilder();
        sql.append("select ");
        // With fields {code: fnumber, name: fname} and table t_x this gives "select fnumber as
        // code, fname as name  from t_x"; where and order are appended as is, so each must bring
        // its own leading space and keyword.
        sql.append(fieldMap.get(CODE)).append(" as code, ");
        sql.append(fieldMap.get(NAME)).append(" as name ");
        sql.append(" from ").append(table);
        if(StringUtils.isNotEmpty(where)) {
            sql.append(where);
        }
        if(StringUtils.isNotEmpty(order)) {
            sql.append(order);
        }

        List<Map<String, Object>> resultList = new ArrayList<>(10);

        // The DataSet is closed by try-with-resources; the statement runs with no bind parameters
        // on the route named by dbRoute.
        try (DataSet dataSet = EPDMDBService.get(datamodelId).queryDataSet(DataModelDataQueryPlugin.class.getSimpleName(), new DBRoute(dbRoute), sql.toString(), null)) {
            if (dataSet == null || dataSet.isEmpty()) {
                return resultList;
            }

            while (dataSet.hasNext()) {
                Map<String, Object> map = new HashMap<>(4);
                Row row = dataSet.next();

                map.put(CODE, row.getString(CODE));
                map.put(NAME, row.getString(NAME));

                resultList.add(map);
            }
        }catch (Exception ex){
            // Any failure is shown as an error notification, and the rows read before it are still
            // returned.
            getView().showErrorNotification(ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
        return resultList;
    }
}
