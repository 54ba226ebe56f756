/*
 * Backs the edit form for a SQL-based quota, whose SQL text lives in the "expression" field.
 * Double-clicking a data model tree node generates a select over that model's fields. Any change
 * to the expression is analyzed against the chosen database link; the "field" and "gfield" combos
 * and the page-cached alias map (raw expression → alias) are then rebuilt, and entry rows whose
 * field or alias no longer match are dropped. Filters are edited in a separate dialog and written
 * straight to the stored detail, which getDetail merges back in when the form itself is saved.
 * Trial calculation caches its result rows in the page cache for getTryCalcData.
 */
package kd.epm.epdm.formplugin.quota;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.epbs.business.spi.inet.InetPluginProviderService;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.quota.helper.QuotaHelper;
import kd.epm.epdm.business.quota.model.NumericFormat;
import kd.epm.epdm.business.quota.model.SqlAnalysisResult;

/**
 * SQL截面指标编辑
 *
 */
public class SqlQuotaEditPlugin extends AbstractQuotaEditPlugin implements BeforeF7SelectListener, InetPluginProviderService {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

    }



    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if("btn_filter".equals(key)){
           // The filter dialog reads and writes this record's stored detail, so it will not open
           // until the record exists.
           if(!QuotaHelper.get().existsData(this.getPkId())){
               this.getView().showTipNotification(ResManager.loadKDString("请先保存主数据。","SqlQuotaEditPlugin_3",
                       "epm-epml-formplugin"));
               return;
           }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epdm_quotaedit_sqlfilter");
            OpenStyle openStyle = showParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            openStyle.setInlineStyleCss(css);
            // Saved filters come from the stored detail, not from the form; a missing list is sent
            // as an empty JSON array.
            Map<String, Object> sqlDetailOld = QuotaHelper.get().getDetail(this.getPkId());
            List<Map<String, Object>> sqlfilterList = (List<Map<String, Object>>) sqlDetailOld.get("sqlfilter");
            if(sqlfilterList==null){
                sqlfilterList = new ArrayList<>(16);
            }
            showParameter.setCustomParam("sqlfilter",JSONObject.toJSONString(sqlfilterList));
            // Passes the alias map cached by the last SQL analysis or tree double-click, which the
            // dialog uses for its field choices and to drop stale filters.
            showParameter.setCustomParam("aliasMap",this.getPageCache().get("aliasMap"));
            showParameter.setShowTitle(false);
            // The action id must match the case in closedCallBack so the returned filters get
            // saved.
            showParameter.setCloseCallBack(new CloseCallBack(this, "epdm_quotaedit_sqlfilter"));
            this.getView().showForm(showParameter);
        }else if("btn_try_calc".equals(key)){
            // For trial calculation only the not-yet-saved tip is given here.
            if(!QuotaHelper.get().existsData(this.getPkId())){
                this.getView().showTipNotification(ResManager.loadKDString("请先保存主数据。","SqlQuotaEditPlugin_3",
                        "epm-epml-formplugin"));
                return;
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initDataModelTree();
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        super.treeNodeDoubleClick(evt);
        // The data model id is read from the page cache under Cache_DataModelId, not from the
        // event.
        String focusId = this.getPageCache().get("Cache_DataModelId");
        
        List<FieldInfo> dataModelFieldInfos = DataModelServiceHelper.get().getDataModelFieldInfo(D.l(Long.valueOf(focusId)));
        StringBuilder sb = new StringBuilder();
        sb.append("select \n");
        Map<String,String> aliasMap = new HashMap<>(16);
        for(FieldInfo fieldInfo:dataModelFieldInfos){
            String number = fieldInfo.getNumber();
            // A field without a name is aliased by its number.
            String name = StringUtils.isEmpty(fieldInfo.getName())?number:fieldInfo.getName();
            aliasMap.put(number,name);

            // E.g. fields f1 named Amt and f2 with no name give "select \nf1 as Amt,f2 as f2,"
            // before the trailing comma is cut.
            sb.append(number).append(" as ").append(name).append(",");
        }
        // Drops the last comma; with no fields it drops the newline after select instead.
        sb.setLength(sb.length()-1);
        sb.append("\nfrom\n");
        // The number → name map is cached before deleteEntryNotExist, which reads it to decide
        // which rows survive.
        this.getPageCache().put("aliasMap",JSONObject.toJSONString(aliasMap));
        deleteEntryNotExist(dataModelFieldInfos);
        DynamicObject object = DataModelServiceHelper.get().queryDataModel(Long.parseLong(focusId));
        String sql = getSqlByTag(object);
        sb.append(sql);
        this.setValue("expression",sb.toString());
    }

    /**
     * Builds the from-clause part from the model's details_tag JSON. A table model yields its
     * field value and a query model yields its sql_tag wrapped as a subquery. Any other type, or a
     * tag shorter than two characters, yields an empty string.
     */
    protected String getSqlByTag(DynamicObject object) {
        String type = object.getString("type.id");
        String details_tag = object.getString("details_tag");
        if(details_tag==null || details_tag.length()<2){
            return "";
        }
        // Strips the first and last character so the inner text can be parsed as one JSON object.
        details_tag = details_tag.substring(1,details_tag.length()-1);
        JSONObject jsonObject = JSONObject.parseObject(details_tag);
        if("DataModel.Table".equals(type)){
            return jsonObject.getString("field");
        }else if("DataModel.Query".equals(type)){
            // The subquery alias is t_temp followed by the current time in milliseconds, so it
            // differs between calls.
            return "("+jsonObject.getString("sql_tag")+" ) as t_temp"+System.currentTimeMillis();
        }else{
            return "";
        }
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The form gets a clone of the original main entity type, not the original object; a
            // failed clone is rethrown unchecked.
            MainEntityType entityType = (MainEntityType)e.getOriginalEntityType().clone();
            e.setNewEntityType(entityType);
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change-set entry is read, and its row index is passed on for field
        // changes.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            case "expression":
                changeSqlData(newValue);
                break;
            case "field":
                changeField(newValue, e.getChangeSet()[0].getRowIndex());
                break;
            default:
        }
    }

    /**
     * Stores the looked-up alias in both alias and oldalias; oldalias keeps the alias the SQL
     * produced, which deleteEntryNotExist later compares with the current alias map. A null field
     * clears alias and describe but not oldalias, and an unknown field leaves the row unchanged.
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
            this.getModel().setValue("oldalias", alias, currentRowIndex);
        }
    }

    protected void changeSqlData(Object newValue) {
        if(newValue==null){
            return;
        }
        // More than one distinct key from countAtValues is reported as a cross-database query and
        // stops processing.
        Map<String, Integer> atMap = QuotaHelper.countAtValues(newValue.toString());
        if(atMap.size()>1){
            this.getView().showTipNotification(ResManager.loadKDString("暂不支持跨库查询。","SqlQuotaEditPlugin_4",
                    "epm-epml-formplugin"));
            return;
        }
        // The link id is 0 when no database link is chosen.
        Long databaselinkId = getDatabaselinkId();

        SqlAnalysisResult queryFieldsWithAliases =  QuotaHelper.get().analyzeSql(newValue.toString(),databaselinkId);
        if(!queryFieldsWithAliases.isValid()) {
            this.getView().showTipNotification(ResManager.loadKDString("SQL解析失败，请检查。","SqlQuotaEditPlugin_2",
                    "epm-epml-formplugin"));
            return;
        }
        // A field that needs an alias but has none stops processing here, with its raw expression
        // shown in the tip, before combos or rows change.
        String msg =  checkAliases(queryFieldsWithAliases.getSelectFields());
        if(msg!=null){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请设置特殊字段“%1$s”的别名。",
                    "SqlQuotaEditPlugin_1","epm-epml-formplugin"),msg));
            return;
        }
        // initComb must run first, because it rewrites the cached alias map that
        // deleteEntryNotExist reads.
        initComb(queryFieldsWithAliases.getSelectFields());
        deleteEntryNotExist(queryFieldsWithAliases.getSelectFields());
    }

    /**
     * Takes a raw list so both field-info types used by the callers fit. Only its emptiness is
     * used, while row checks go through the cached alias map. An empty list clears all rows and
     * gfield.
     */
    protected void deleteEntryNotExist(List selectFields) {
        if(CollectionUtils.isEmpty(selectFields)){
            this.getView().getModel().deleteEntryData("entryentity");
            this.setValue("gfield",null);
            return;
        }
        String aliasMapStr = this.getPageCache().get("aliasMap");
        Map<String,String> parse = (Map) JSONObject.parse(aliasMapStr);
        String gfield = (String) this.getValue("gfield");
        // gfield holds a raw expression, so it is cleared when that expression is no longer a key
        // of the alias map.
        if(!parse.containsKey(gfield)){
            this.setValue("gfield",null);
        }
        DynamicObjectCollection sqlDims = this.getModel().getEntryEntity("entryentity");
        if(CollectionUtils.isNotEmpty(sqlDims)) {
            List<Map<String, Object>> detailItems = new ArrayList<>(16);
            for (int i = 0; i < sqlDims.size(); i++) {
                // A row survives only when its field is still selected and its oldalias equals the
                // current alias. E.g. a row for a.amt with oldalias amt is dropped once the SQL
                // aliases a.amt as amount. If the entry has no rows, nothing is rewritten.
                String oldalias = parse.get(sqlDims.get(i).get("field"));
                if (oldalias != null && oldalias.equals(sqlDims.get(i).get("oldalias"))) {
                    Map<String, Object> detailItem = new HashMap<>(16);
                    detailItem.put("field", sqlDims.get(i).get("field"));
                    detailItem.put("alias", sqlDims.get(i).get("alias"));
                    detailItem.put("oldalias", sqlDims.get(i).get("oldalias"));
                    detailItem.put("describe", sqlDims.get(i).get("describe"));
                    detailItems.add(detailItem);
                }
            }
            fillDetailItems(detailItems);
        }
    }



    /**
     * The field combo shows the raw expression, while the gfield combo shows the alias but stores
     * the raw expression. Both therefore use the same keys as the alias map cached at the end; a
     * repeated raw expression keeps its last alias.
     */
    protected void initComb(List<kd.epm.epdm.business.quota.model.FieldInfo> selectFields) {
        ComboEdit comboEdit = this.getControl("field");
        ComboEdit gfieldComboEdit = this.getControl("gfield");
        List<ComboItem> comboItems = new ArrayList<>(16);
        List<ComboItem> gfieldComboItems = new ArrayList<>(16);
        Map<String,String> aliasMap = new HashMap<>(16);
        for(kd.epm.epdm.business.quota.model.FieldInfo fieldInfo:selectFields){
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(fieldInfo.getRawExpression()));
            comboItem.setValue(fieldInfo.getRawExpression());
            comboItems.add(comboItem);

            ComboItem gfieldComboItem = new ComboItem();
            gfieldComboItem.setCaption(new LocaleString(fieldInfo.getAlias()));
            gfieldComboItem.setValue(fieldInfo.getRawExpression());
            gfieldComboItems.add(gfieldComboItem);

            aliasMap.put(fieldInfo.getRawExpression(),fieldInfo.getAlias());
        }
        comboEdit.setComboItems(comboItems);
        gfieldComboEdit.setComboItems(gfieldComboItems);
        this.getPageCache().put("aliasMap",JSONObject.toJSONString(aliasMap));
    }

    protected String checkAliases(List<kd.epm.epdm.business.quota.model.FieldInfo> selectFields) {
        // A lone * select needs no aliases and passes.
        if(selectFields.size()==1 && "*".equals(selectFields.get(0).getRawExpression())){
            return null;
        }
        // Returns the raw expression of the first field that requires an alias but has none; null
        // means every alias is in place.
        for (kd.epm.epdm.business.quota.model.FieldInfo field:selectFields) {
            if(field.isRequiresAlias() && field.getAlias()==null){
                return field.getRawExpression();
            }
        }
        return null;
    }

    @Override
    protected void initDetail(String detail) {
        // An empty detail leaves the form as created.
        if(StringUtils.isEmpty(detail)) {
            return;
        }
        Map<String, Object> sqlDetail = (Map)JSONUtils.parse(detail, Map.class);
        this.getModel().setValue("databaselink", sqlDetail.get("databaselink"));
        this.getModel().setValue("gmethod",sqlDetail.get("gmethod"));
        this.getModel().setValue("gfield",sqlDetail.get("gfield"));
        String expression = (String)sqlDetail.get("expression");
        this.getModel().setValue("expression",expression);
        if(StringUtils.isNotEmpty(expression)){
            // Re-analyzing the stored SQL rebuilds the combos and alias map before rows are
            // filled, so saved field values have matching combo items and later changeField
            // lookups work.
            SqlAnalysisResult queryFieldsWithAliases =  QuotaHelper.get().analyzeSql(expression,getDatabaselinkId());
            initComb(queryFieldsWithAliases.getSelectFields());
        }

        List<Map<String, Object>> detailItems  = (List<Map<String, Object>>)sqlDetail.get("detailItems");
        fillDetailItems(detailItems);

        Map<String,Object> numericFormatMap = (Map)sqlDetail.get("numericFormat");
        NumericFormat numericFormat = QuotaHelper.get().turnNumericFormat(numericFormatMap);
        cacheNumericFormat(numericFormat);

    }

    /**
     * Replaces all entry rows with one row per item, filling four columns by row index; a null or
     * empty list leaves the entry empty.
     */
    protected void fillDetailItems(List<Map<String, Object>> detailItems) {
        this.getModel().deleteEntryData("entryentity");
        if(CollectionUtils.isNotEmpty(detailItems)){
            this.getModel().batchCreateNewEntryRow("entryentity", detailItems.size());
            for(int i=0; i < detailItems.size(); i++){
                this.getModel().setValue("field", detailItems.get(i).get("field"), i);
                this.getModel().setValue("alias", detailItems.get(i).get("alias"), i);
                this.getModel().setValue("oldalias", detailItems.get(i).get("oldalias"), i);
                this.getModel().setValue("describe", detailItems.get(i).get("describe"), i);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Object backData = closedCallBackEvent.getReturnData();
        switch (key) {
            case "epdm_quotaedit_sqlfilter":
                // Nothing is saved when the dialog returns no data.
                if (backData!=null){
                    doSavePrivate(backData.toString());
                }
                break;
            default:
        }
    }


    protected void doSavePrivate(String sqlfilter){
        // Reloads the stored detail and replaces only its sqlfilter list, so the filters persist
        // at once and the other stored keys stay as they were.
        Map<String, Object> sqlDetailOld = QuotaHelper.get().getDetail(this.getPkId());
        sqlDetailOld.put("sqlfilter",JSONObject.parseObject(sqlfilter,List.class));
        QuotaHelper.get().updateDetail(this.getPkId(),sqlDetailOld);
    }



    @Override
    protected Object getDetail() {
        // Form values are combined with the sqlfilter list from the stored detail, since filters
        // are edited only through the dialog; a missing list becomes empty.
        Map<String, Object> sqlDetail = getSqlDetail();

        Map<String, Object> sqlDetailOld = QuotaHelper.get().getDetail(this.getPkId());
        List<Map<String, Object>> sqlfilter = (List<Map<String, Object>>) sqlDetailOld.get("sqlfilter");
        sqlDetail.put("sqlfilter", sqlfilter==null?new ArrayList<>(16):sqlfilter);
        sqlDetail.put("numericFormat", getNumericFormat());

        DynamicObjectCollection sqlDims = this.getModel().getEntryEntity("entryentity");
        if(CollectionUtils.isNotEmpty(sqlDims)){
            List<Map<String, Object>> detailItems = new ArrayList<>(16);
            sqlDims.forEach(e->{
                Map<String, Object> map = new HashMap<>(16);
                map.put("field", e.getString("field"));
                map.put("alias", e.getString("alias"));
                map.put("oldalias", e.getString("oldalias"));
                map.put("describe", e.getString("describe"));
                detailItems.add(map);
            });
            // detailItems is put only when the entry has rows.
            sqlDetail.put("detailItems", detailItems);
        }
        return sqlDetail;
    }

    protected Map<String, Object> getSqlDetail() {
        Map<String, Object> detail = new HashMap<>(16);
        // A database link must be selected here; only its id is stored.
        detail.put("databaselink", ((DynamicObject)this.getModel().getValue("databaselink")).getLong("id"));
        detail.put("gfield", this.getModel().getValue("gfield"));
        detail.put("gmethod", this.getModel().getValue("gmethod"));
        detail.put("expression", this.getModel().getValue("expression"));
        return detail;
    }
 @Override
    protected LinkedHashMap<String, String> getTryCalcFields() {
        // p1 holds result rows and p2 extra field labels. No rows gives an empty map and leaves
        // the calculateRes cache as it was.
        Pair<List<Map<String,Object>>,Map<String,String>> res = QuotaHelper.get().getCalculateRes(this.getPkId());
        if(CollectionUtils.isEmpty(res.p1)){
            return new LinkedHashMap<>(16);
        }
     // Cached so getTryCalcData can return the same rows, which means this method has to run
     // before it.
     this.getPageCache().put("calculateRes", JSONObject.toJSONString(res.p1));
     // Each key of the first result row maps to itself, then p2 entries overwrite or add to them.
     // E.g. row keys amt and org with p2 {amt: Amount} give {amt: Amount, org: org}. Order follows
     // HashMap iteration, not column order.
     HashMap<String, String> collect = (HashMap<String, String>) res.p1.get(0).entrySet().stream()
             .collect(Collectors.toMap(
                     Map.Entry::getKey,
                     Map.Entry::getKey,
                     (existing, replacement) -> existing,
                     HashMap::new
             ));
     collect.putAll(res.p2);
     return new LinkedHashMap<>(collect);
    }
    /**
     * Returns 0 rather than null when no database link is chosen.
     */
    protected Long getDatabaselinkId() {
        DynamicObject databaselink = (DynamicObject)this.getModel().getValue("databaselink");
        Long id = 0L;
        if(databaselink!=null) {
            id = databaselink.getLong("id");
        }
        return id;
    }
    @Override
    protected List<Map<String,Object>> getTryCalcData() {
        // Returns an empty list when no calculation rows have been cached yet.
        String calculateRes = this.getPageCache().get("calculateRes");
        if(StringUtils.isEmpty(calculateRes)){
            return new ArrayList<>(16);
        }
        return JSONObject.parseObject(calculateRes,List.class);
    }


}
