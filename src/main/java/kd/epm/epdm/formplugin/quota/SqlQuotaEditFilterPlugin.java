/*
 * Backs a filter dialog for a SQL quota. It receives two show parameters: a JSON alias map (field
 * → alias) and a JSON list of saved filter rows. The alias map's keys become the choices of the
 * "field" combo. Only saved rows that still match the current aliases are loaded into
 * "entryentity". The alias map is kept in the page cache so later field changes can look up
 * aliases. Pressing btn_ok turns every entry row back into a map, returns the list as a JSON
 * string to the opening form, and closes the dialog.
 */
package kd.epm.epdm.formplugin.quota;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * 截面指标添加筛选
 *
 */
public class SqlQuotaEditFilterPlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The alias map must be cached before initEntry runs, because initEntry reads it back from
        // the page cache rather than taking it as an argument.
        String aliasMapStr = (String) this.getView().getFormShowParameter().getCustomParam("aliasMap");
        this.getPageCache().put("aliasMap",aliasMapStr);
        Map<String,String> aliasMap = JSONObject.parseObject(aliasMapStr,Map.class);
        initComb(aliasMap);

        String sqlfilterStr = (String) this.getView().getFormShowParameter().getCustomParam("sqlfilter");

        List<Map<String, Object>> sqlfilter = JSONObject.parseObject(sqlfilterStr, List.class);
        initEntry(sqlfilter);
    }

    /**
     * Keeps a saved filter row only if its field is still a key of the cached alias map and the
     * row's stored alias equals the current one. E.g. with map {f_a: A}, a row {field: f_a, alias:
     * A} is kept, while alias B or an unknown field drops it. A null or empty list leaves the
     * entry untouched; a list whose rows are all dropped clears it.
     */
    private void initEntry(List<Map<String, Object>> sqlfilter){
        if(CollectionUtils.isNotEmpty(sqlfilter)){
            String aliasMapStr = this.getPageCache().get("aliasMap");
            Map<String,String> parse = (Map) JSONObject.parse(aliasMapStr);
            List<Map<String, Object>> detailItems = new ArrayList<>(16);
            for(int i=0;i<sqlfilter.size();i++){
                String alias = parse.get(sqlfilter.get(i).get("field"));
                if(alias!=null && alias.equals(sqlfilter.get(i).get("alias"))){
                    detailItems.add(sqlfilter.get(i));
                }
            }
            fillDetailItems(detailItems);
        }

    }

    /**
     * Replaces all entry rows: existing rows are deleted first, then one row per item is created
     * and its six columns are filled by row index. A null or empty list just leaves the entry
     * empty.
     */
    protected void fillDetailItems(List<Map<String, Object>> detailItems) {
        this.getModel().deleteEntryData("entryentity");
        if(CollectionUtils.isNotEmpty(detailItems)){
            this.getModel().batchCreateNewEntryRow("entryentity", detailItems.size());
            for(int i=0; i < detailItems.size(); i++){
                this.getModel().setValue("field", detailItems.get(i).get("field"), i);
                this.getModel().setValue("alias", detailItems.get(i).get("alias"), i);
                this.getModel().setValue("filedtype", detailItems.get(i).get("filedtype"), i);
                this.getModel().setValue("comparetype", detailItems.get(i).get("comparetype"), i);
                this.getModel().setValue("comparevalue", detailItems.get(i).get("comparevalue"), i);
                this.getModel().setValue("conditiontype", detailItems.get(i).get("conditiontype"), i);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if("btn_ok".equals(key)){
            List<Map<String, Object>> detail = getDetail();
            // The returned JSON array is what the parent receives as return data in its close
            // callback.
            this.getView().returnDataToParent(JSONObject.toJSONString(detail));
            this.getView().close();
        }
    }

    /**
     * Reads each entry row's six columns as strings into a new map, in row order; no rows gives an
     * empty list, never null.
     */
    protected List<Map<String, Object>> getDetail() {
        DynamicObjectCollection sqlDims = this.getModel().getEntryEntity("entryentity");
        List<Map<String, Object>> detailItems = new ArrayList<>(16);
        if(CollectionUtils.isNotEmpty(sqlDims)){
            sqlDims.forEach(e->{
                Map<String, Object> map = new HashMap<>(16);
                map.put("field", e.getString("field"));
                map.put("alias", e.getString("alias"));
                map.put("filedtype", e.getString("filedtype"));
                map.put("comparetype", e.getString("comparetype"));
                map.put("comparevalue", e.getString("comparevalue"));
                map.put("conditiontype", e.getString("conditiontype"));
                detailItems.add(map);
            });
        }
        return detailItems;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change-set entry is read, and the row index comes from that same entry.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            case "field":
                changeField(newValue, e.getChangeSet()[0].getRowIndex());
                break;
            default:
        }
    }

    /**
     * Clearing the field also clears alias and describe for that row. Otherwise alias is set only
     * when the alias map has a non-empty value for the chosen field, so an unknown field leaves
     * the old alias in place.
     */
    protected void changeField(Object newValue, int currentRowIndex) {
        if(newValue==null){
            this.getModel().setValue("alias",null,currentRowIndex);
            this.getModel().setValue("describe",null,currentRowIndex);
            return;
        }
        String aliasMapStr = this.getPageCache().get("aliasMap");
        Map<String,String> parse = (Map) JSONObject.parse(aliasMapStr);
        String alias = parse.get(newValue.toString());
        if(StringUtils.isNotEmpty(alias)){
            this.getModel().setValue("alias", alias, currentRowIndex);
        }
    }

    /**
     * Caption and value are both the alias map key, so the combo stores the raw field and the
     * alias is looked up from the cache when a field is picked.
     */
    protected void initComb(Map<String, String> aliasMap) {
        ComboEdit comboEdit = this.getControl("field");
        List<ComboItem> comboItems = new ArrayList<>(16);
        for (Map.Entry<String,String> map:aliasMap.entrySet()) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(map.getKey()));
            comboItem.setValue(map.getKey());
            comboItems.add(comboItem);
        }
        comboEdit.setComboItems(comboItems);
    }


}
