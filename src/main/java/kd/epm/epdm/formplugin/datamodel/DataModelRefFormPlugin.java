/*
 * Backs a dialog that links a data-model field to an entity object, assistant data, another data
 * model or an enum. On new data it seeds the reference type and target from the caller's custom
 * parameters, then fills either the display-field grid (entryentity) or the enum item grid
 * (enumentryentity). Changing the type or target rebuilds the field grid, and the field picker
 * opened by the "field" click or the "edit" operation writes its choice back through
 * closedCallBack. The "ok" operation packs the selection into a map, saving the enum first when
 * the type is Enum, adds the account-table extension, returns the map to the parent and closes.
 */
package kd.epm.epdm.formplugin.datamodel;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.bd.manage.EntityMetadata;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.formplugin.bd.manage.ManageRefPropsPlugin;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.common.enums.DataModelRefTypeEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

public class DataModelRefFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String FIELD_NUMBER = "fieldnumber";
    private static final String FIELD_NAME = "fieldname";
    /**
     * Same key that initRefExt reads from the custom parameters; only a Boolean TRUE value under
     * it shows the account table field.
     */
    public static final String SHOW_ACCOUNT = "SHOW_ACCOUNT";
    private static final String ACCOUNTTABLE = "accounttable";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("field");
        BasedataEdit datamodel = this.getControl("datamodel");
        datamodel.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String refid = (String)customParams.get("refid");
        String reftype = (String)customParams.get("reftype");
        String reffield = (String)customParams.get("reffield");
        String refsymbol = (String)customParams.get("refsymbol");
        // Both parameters must be present; otherwise the form opens empty and only the
        // account-table extension is restored.
        if (StringUtils.isNotEmpty(reftype) && StringUtils.isNotEmpty(refid)) {
            // The reference type string is used as the key of the model field holding the target,
            // so the caller's id is written into that field before reftype itself is set.
            this.getModel().setValue(reftype, refid);
            this.getModel().setValue("reftype", reftype);
            if (DataModelRefTypeEnum.Enum.name().equals(reftype)) {
                // A non-numeric refid makes Long.parseLong throw; an id with no saved enum record
                // leaves the item grid empty instead of failing in loadSingle.
                QFilter filter = new QFilter("id", "=", Long.parseLong(refid));
                if (QueryServiceHelper.exists(DataModelRefTypeEnum.Enum.getEntity(), new QFilter[]{filter})) {
                    this.initEnumLabels(Long.parseLong(refid));
                }
            } else {
                List<String> showfields = null;
                // showfields is a JSON array of field numbers; when absent the list stays null and
                // initRefNumberName falls back to its defaults.
                String showfieldStr = (String)customParams.get("showfields");
                if (StringUtils.isNotEmpty(showfieldStr)) {
                    showfields = JSONArray.parseArray(showfieldStr, String.class);
                }

                this.initRefNumberName(showfields);
                // field and symbol are written after the grid is built; propertyChanged clears
                // field when reftype or the target changes, so setting them earlier could have
                // them wiped.
                this.getModel().setValue("field", reffield);
                this.getModel().setValue("symbol", refsymbol);
            }
        }

        // Runs for every reference type, including when no reftype or refid was passed.
        this.initRefExt(customParams);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Only the first change in the set is used, which matches a single field edit.
        ChangeData changeData = (ChangeData)e.getChangeSet()[0];
        switch(name) {
            case "entityobject":
            case "assistantdata":
            case "datamodel":
                // initRefNumberName throws KDBizException when the chosen basedata has no number
                // property; the catch shows that message and writes the old value back so the form
                // keeps a usable target.
                try {
                    this.getModel().setValue("field", "");
                    this.initRefNumberName(null);
                } catch (Exception ex) {
                    // restore the previous selection when the new one cannot be used
                    this.getView().showTipNotification(ex.getMessage());
                    this.getModel().setValue(name, changeData.getOldValue());
                }
                break;
            case "reftype":
                this.getModel().setValue("field", "");
                this.initRefNumberName(null);
                break;
            case "enum":
                // Clearing the enum does nothing here, so the previously loaded item rows stay in
                // the grid.
                if (changeData.getNewValue() != null) {
                    this.initEnumLabels(((DynamicObject)changeData.getNewValue()).getLong("id"));
                }
        }

    }

    /**
     * Rebuilds entryentity from a list of field numbers: each number is resolved to a
     * {fieldnumber, fieldname} map and each map becomes one row, in list order. Entity and
     * assistant targets fall back to ["number"] when the list is empty; data models with an empty
     * list get an empty grid. Any other reftype, such as Enum, returns before the grid is touched.
     * For example, an entity object with ["number", "name"] gives two rows when both names resolve
     * in its metadata.
     */
    private void initRefNumberName(List<String> fieldNameList) {
        if (fieldNameList == null) {
            fieldNameList = new ArrayList(10);
        }

        List<Map<String, String>> fieldMsgList = new ArrayList(10);
        String refType = (String)this.getModel().getValue("reftype");
        if (DataModelRefTypeEnum.Entityobject.name().equals(refType)) {
            DynamicObject entityobject = (DynamicObject)this.getModel().getValue(refType);
            if (entityobject != null) {
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityobject.getString("id"));
                // Non-basedata entity types leave the message list empty, so the grid is simply
                // cleared below.
                if (dataEntityType instanceof BasedataEntityType) {
                    String numberProperty = ((BasedataEntityType)dataEntityType).getNumberProperty();
                    if (!StringUtils.isNotEmpty(numberProperty)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%s基础资料没有编码字段，不允许选择。", "DataModelRefFormPlugin_1", "epm-epml-formplugin", new Object[0]), dataEntityType.getDisplayName()));
                    }

                    this.setDefaultFieldNameList(fieldNameList);
                    fieldMsgList = this.getFieldFullMsg(refType, fieldNameList);
                }
            }
        } else if (DataModelRefTypeEnum.Assistantdata.name().equals(refType)) {
            if (this.getModel().getValue(refType) != null) {
                this.setDefaultFieldNameList(fieldNameList);
                fieldMsgList = this.getFieldFullMsg(refType, fieldNameList);
            }
        } else {
            if (!DataModelRefTypeEnum.Datamodel.name().equals(refType)) {
                return;
            }

            Long datamodelId = (Long)this.getModel().getValue("datamodel_id");
            // An id of 0 means no data model is chosen, which also ends with an empty grid.
            if (datamodelId != 0L) {
                fieldMsgList = this.getDataModelFieldFullMsg(datamodelId, fieldNameList);
            }
        }

        // Old rows are removed before the refill so rows from a previous target never remain; with
        // an empty list the grid ends up empty.
        this.getModel().deleteEntryData("entryentity");
        if (!fieldMsgList.isEmpty()) {
            this.getModel().batchCreateNewEntryRow("entryentity", fieldMsgList.size());
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

            for(int i = 0; i < fieldMsgList.size(); ++i) {
                DynamicObject row = (DynamicObject)entryEntity.get(i);
                Map<String, String> fieldMsgMap = (Map)fieldMsgList.get(i);
                // Each map key is a column key of the entry row, so only fieldnumber and fieldname
                // are set.
                fieldMsgMap.forEach(row::set);
            }

            this.getView().updateView("entryentity");
        }

    }

    /**
     * Copies a saved enum into the form: its name goes into the locked name field and its items
     * into enumentryentity. The grid gets exactly as many new rows as the enum has items, so index
     * i in both collections refers to the same item.
     */
    private void initEnumLabels(Long refId) {
        this.getModel().deleteEntryData("enumentryentity");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(refId, DataModelRefTypeEnum.Enum.getEntity());
        this.getModel().setValue("name", dynamicObject.get("name"));
        this.getView().setEnable(false, new String[]{"name"});
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        if (!dynamicObjectCollection.isEmpty()) {
            this.getModel().batchCreateNewEntryRow("enumentryentity", dynamicObjectCollection.size());
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("enumentryentity");

            for(int i = 0; i < entryEntity.size(); ++i) {
                DynamicObject dynamicObject1 = (DynamicObject)dynamicObjectCollection.get(i);
                DynamicObject row = (DynamicObject)entryEntity.get(i);
                row.set("enumnumber", dynamicObject1.get("enumnumber"));
                row.set("enumname", dynamicObject1.get("enumname"));
            }
        }

        this.getView().updateView();
    }

    /**
     * Acts only when the operation succeeded or returned no result; a failed operation leaves the
     * dialog as it is.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult == null || operationResult.isSuccess()) {
            if ("ok".equals(operateKey)) {
                String reftype = (String)this.getModel().getValue("reftype");
                Map<String, Object> data = new HashMap(16);
                data.put("type", reftype);
                data.put("field", this.getModel().getValue("field"));
                // For Enum the grid is persisted first: a new record with generated id and number
                // is built when no enum was chosen, otherwise the saved record is reloaded so its
                // item list can be replaced wholesale.
                if (DataModelRefTypeEnum.Enum.name().equals(reftype)) {
                    DynamicObject enumObj = (DynamicObject)this.getModel().getValue(reftype);
                    if (enumObj == null) {
                        enumObj = BusinessDataServiceHelper.newDynamicObject("epdm_dm_ref_enum");
                        long id = GlobalIdUtil.genGlobalLongId();
                        enumObj.set("id", id);
                        enumObj.set("number", GlobalIdUtil.genStringId());
                        enumObj.set("name", this.getModel().getValue("name"));
                    } else {
                        enumObj = (DynamicObject)BusinessDataServiceHelper.loadSingle(enumObj.getLong("id"), "epdm_dm_ref_enum");
                    }

                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("enumentryentity");
                    DynamicObjectCollection dynamicObjectCollection = enumObj.getDynamicObjectCollection("entryentity");
                    dynamicObjectCollection.clear();
                    Set<String> numberSet = new HashSet(16);
                    Iterator<DynamicObject> iterator = entryEntity.iterator();

                    while(iterator.hasNext()) {
                        DynamicObject dynamicObject = (DynamicObject)iterator.next();
                        DynamicObject enumItem = new DynamicObject(dynamicObjectCollection.getDynamicObjectType());
                        String enumnumber = dynamicObject.getString("enumnumber");
                        // Duplicate item numbers abort before the save, so nothing is stored and
                        // the dialog stays open. For rows A, B, A the third row fails; two empty
                        // numbers also collide, since the set holds one null.
                        if (!numberSet.add(enumnumber)) {
                            this.getView().showTipNotification(ResManager.loadKDString("编码不能重复。", "DataModelRefFormPlugin_2", "epm-epml-formplugin", new Object[0]));
                            return;
                        }

                        enumItem.set("enumnumber", dynamicObject.get("enumnumber"));
                        enumItem.set("enumname", dynamicObject.get("enumname"));
                        enumItem.set("seq", dynamicObject.get("seq"));
                        dynamicObjectCollection.add(enumItem);
                    }

                    SaveServiceHelper.save(new DynamicObject[]{enumObj});
                    // The enum result carries the saved id and the typed name but no field value.
                    data.remove("field");
                    data.put("id", enumObj.getLong("id"));
                    data.put("name", this.getModel().getValue("name"));
                } else {
                    // Other types return the target id, the grid's field numbers as a JSON array
                    // in row order, the target's name and the symbol.
                    data.put("id", this.getModel().getValue(reftype + "_id"));
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                    List<String> showfields = (List)entryEntity.stream().map((entry) -> {
                        return entry.getString("fieldnumber");
                    }).collect(Collectors.toList());
                    data.put("showfields", JSONArray.toJSONString(showfields));
                    data.put("name", ((DynamicObject)this.getModel().getValue(reftype)).get("name"));
                    data.put("symbol", this.getModel().getValue("symbol"));
                }

                // The account-table extension is added for every reference type before the map
                // goes back to the parent.
                this.buildRefExt(data);
                this.getView().returnDataToParent(data);
                this.getView().close();
            } else if ("edit".equals(operateKey)) {
                // The current grid field numbers are preselected and multiple choice is allowed;
                // the answer returns to closedCallBack with action "edit".
                List<String> selectValue = this.getSelectValue();
                this.openFieldSelect(selectValue, operateKey, true);
            }

        }
    }

    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch(key) {
            case "field":
                // A single-select picker is opened with the current field preselected when one is
                // set; the answer returns with action "field".
                List<String> selectList = new ArrayList(2);
                String fieldValue = D.s(IDataModelUtils.getObjectValue(this.getModel(), "field"));
                if (StringUtils.isNotEmpty(fieldValue)) {
                    selectList.add(fieldValue);
                }

                this.openFieldSelect(selectList, key, false);
        }
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        String action = e.getActionId();
        Map<String, Object> returnData;
        List refProps;
        // A null return value, as when the picker is cancelled, leaves the form unchanged.
        if ("edit".equalsIgnoreCase(action) && e.getReturnData() != null) {
            returnData = (Map)e.getReturnData();
            refProps = (List)returnData.get("RefProps");
            // The chosen list replaces the whole grid through initRefNumberName.
            this.initRefNumberName(refProps);
        } else if ("field".equals(action) && e.getReturnData() != null) {
            returnData = (Map)e.getReturnData();
            refProps = (List)returnData.get("RefProps");
            // More than one choice is rejected with a tip, exactly one becomes the field value,
            // and an empty choice changes nothing.
            if (refProps.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持选择多个字段。", "DataModelRefFormPlugin_3", "epm-epml-formplugin", new Object[0]));
            } else if (refProps.size() == 1) {
                this.getModel().setValue("field", refProps.get(0));
            }
        }

    }

    private void openFieldSelect(List<String> selectList, String callbackId, boolean multiCheck) {
        String refType = (String)this.getModel().getValue("reftype");
        // The picker opens only when the target field for the current type is filled; a type with
        // no target field, such as Enum, passes this check.
        if ((!DataModelRefTypeEnum.Entityobject.name().equals(refType) || this.getModel().getValue("entityobject") != null) && (!DataModelRefTypeEnum.Assistantdata.name().equals(refType) || this.getModel().getValue("assistantdata") != null) && (!DataModelRefTypeEnum.Datamodel.name().equals(refType) || this.getModel().getValue("datamodel") != null)) {
            if (DataModelRefTypeEnum.Datamodel.name().equals(refType)) {
                Long datamodelId = (Long)this.getModel().getValue("datamodel_id");
                Map<String, String> fieldMap = new HashMap(16);
                // The helper fills fieldMap with the table's field descriptions and returns the
                // table record; a null record means the data model has no physical table, so no
                // picker is shown.
                DynamicObject table = DataModelPresetHelper.getTableDescAndFieldMap(datamodelId, fieldMap);
                if (table != null) {
                    ManageRefPropsPlugin.openEpdmDataModel(this, ResManager.loadKDString("查询显示信息", "DataModelRefFormPlugin_5", "epm-epml-formplugin", new Object[0]), table.getString("name"), fieldMap, selectList, callbackId, multiCheck);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前数据模型不存在物理表，无法进行关联设置。", "DataModelRefFormPlugin_6", "epm-epml-formplugin", new Object[0]));
                }
            } else {
                String sourceNumber = this.getSourceNumber(refType);
                ManageRefPropsPlugin.openF7(this, ResManager.loadKDString("查询显示信息", "DataModelRefFormPlugin_5", "epm-epml-formplugin", new Object[0]), sourceNumber, selectList, callbackId, multiCheck);
            }

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据模型。", "DataModelRefFormPlugin_4", "epm-epml-formplugin", new Object[0]));
        }
    }

    /**
     * Gives the entity number the F7 picker and EntityMetadata work on: the selected entity's
     * number, the fixed assistant-data detail entity, or an empty string for other types.
     */
    private String getSourceNumber(String refType) {
        if (DataModelRefTypeEnum.Entityobject.name().equals(refType)) {
            return ((DynamicObject)this.getModel().getValue("entityobject")).getString("number");
        } else {
            return DataModelRefTypeEnum.Assistantdata.name().equals(refType) ? "bos_assistantdata_detail" : "";
        }
    }

    /**
     * Field numbers of entryentity in row order, used to preselect the multi-select picker.
     */
    private List<String> getSelectValue() {
        List<String> list = new ArrayList(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Iterator<DynamicObject> iterator = entryEntity.iterator();

        while(iterator.hasNext()) {
            DynamicObject object = (DynamicObject)iterator.next();
            list.add(object.getString("fieldnumber"));
        }

        return list;
    }

    /**
     * Names that EntityMetadata cannot resolve are dropped, so the result can be shorter than the
     * input while keeping its order.
     */
    private List<Map<String, String>> getFieldFullMsg(String refType, List<String> fieldNameList) {
        EntityMetadata metadata = new EntityMetadata(this.getSourceNumber(refType));
        List<Map<String, String>> fieldMsgList = new ArrayList(10);
        Iterator<String> iterator = fieldNameList.iterator();

        while(iterator.hasNext()) {
            String fieldName = (String)iterator.next();
            Map<String, String> msgMap = new HashMap(16);
            EntityMetadata.RefFieldProp refFieldProp = metadata.getRefFieldProp(fieldName);
            if (refFieldProp != null) {
                msgMap.put("fieldnumber", refFieldProp.getName());
                msgMap.put("fieldname", refFieldProp.getDisplayName());
                fieldMsgList.add(msgMap);
            }
        }

        return fieldMsgList;
    }

    /**
     * Unlike getFieldFullMsg, no name is dropped: a name missing from the table's field map still
     * gets a row, with a null fieldname. For example ["amount", "x"] with a map holding only
     * amount gives two rows, the second without a display name.
     */
    private List<Map<String, String>> getDataModelFieldFullMsg(Long datamodelId, List<String> fieldNameList) {
        Map<String, String> tableFieldMap = new HashMap(16);
        DataModelPresetHelper.getTableDescAndFieldMap(datamodelId, tableFieldMap);
        List<Map<String, String>> fieldMsgList = new ArrayList(10);
        Iterator<String> iterator = fieldNameList.iterator();

        while(iterator.hasNext()) {
            String fieldName = (String)iterator.next();
            Map<String, String> msgMap = new HashMap(16);
            msgMap.put("fieldnumber", fieldName);
            msgMap.put("fieldname", (String)tableFieldMap.get(fieldName));
            fieldMsgList.add(msgMap);
        }

        return fieldMsgList;
    }

    /**
     * Changes the caller's list in place, so that list must accept add; an empty list becomes
     * ["number"].
     */
    private void setDefaultFieldNameList(List<String> fieldNameList) {
        if (fieldNameList.isEmpty()) {
            fieldNameList.add("number");
        }

    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propkey = event.getProperty().getName();
        if ("datamodel".equals(propkey)) {
            String reftype = (String)this.getModel().getValue("reftype");
            // Only the Datamodel type is filtered, and the type is compared ignoring case.
            if (!reftype.equalsIgnoreCase(DataModelRefTypeEnum.Datamodel.name())) {
                return;
            }

            // Limits the choice to data models whose catalog long number contains the COMMON
            // preset catalog number.
            event.getCustomQFilters().add(new QFilter("catalog.long_number", "like", "%" + CataLogPresetEnum.COMMON.getNumber() + "%"));
        }

    }

    /**
     * Restores the account table from the caller's refext JSON, the reverse of buildRefExt. The
     * map is keyed by the base entity id of the account table field, and its value is converted to
     * a long; the field is set only when that id is non-null, so a missing entry leaves it empty.
     */
    protected void initRefExt(Map<String, Object> customParams) {
        // Boolean.TRUE.equals means a string such as "true" does not count; only a Boolean value
        // shows the field.
        boolean showAccount = Boolean.TRUE.equals(customParams.get("SHOW_ACCOUNT"));
        this.getView().setVisible(showAccount, new String[]{"accounttable"});
        String refext = (String)customParams.get("refext");
        if (StringUtils.isNotEmpty(refext)) {
            // refext is keyed by the base entity id of the account table field
            Map<String, Object> refextMap = (Map)JSONUtils.parse(refext, Map.class);
            BasedataEdit control = this.getControl("accounttable");
            BasedataProp property = (BasedataProp)control.getProperty();
            String key_account = property.getBaseEntityId();
            long accounttableid = D.l(refextMap.get(key_account));
            if (IDUtils.isNotNull(accounttableid)) {
                this.getModel().setValue("accounttable", accounttableid);
            }
        }

    }

    /**
     * Writes refext as a JSON map keyed by the account table field's base entity id, holding the
     * chosen account table's primary key, so initRefExt can read it back when the dialog is
     * reopened.
     */
    protected void buildRefExt(Map<String, Object> data) {
        Map<String, Object> refext = new HashMap();
        DynamicObject entityAccount = (DynamicObject)this.getModel().getValue("accounttable");
        if (null != entityAccount) {
            BasedataEdit accountcontrol = this.getControl("accounttable");
            BasedataProp accountproperty = (BasedataProp)accountcontrol.getProperty();
            String key_account = accountproperty.getBaseEntityId();
            refext.put(key_account, entityAccount.getPkValue());
        }

        // With no account table chosen an empty JSON map is still returned, so the parent always
        // gets a refext entry.
        data.put("refext", JSONUtils.toJson(refext));
    }
}
