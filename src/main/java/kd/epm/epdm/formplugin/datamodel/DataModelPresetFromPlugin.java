/*
 * Edits the preset field list of one data model in three entry grids (header, line and IT rows),
 * gives new rows numbered storage field names, and writes the whole list back after a successful
 * save. Loading runs through initData. It reads the stored presets in dseq order, splits them by
 * type, resolves reference names, and fills each grid via initList while recording which numbered
 * field suffixes are already used. That record lives in the page cache under fieldTypeListMap as
 * JSON. setFieldName, deleteField and every load share it, so each allocation or release must be
 * written back there. Saving deletes and re-saves every stored preset of the model inside
 * TXUtils.required, then sends the field list through updateTableModel. Dimensions copied from the
 * voucher model stay in the page cache, so a refresh re-applies them until the next save.
 */
package kd.epm.epdm.formplugin.datamodel;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetFormHepler;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.common.enums.DataModelPresetFieldTypeEnum;
import kd.epm.epdm.common.enums.DataModelPresetLabelEnum;
import kd.epm.epdm.common.enums.DataModelRefTypeEnum;

public class DataModelPresetFromPlugin extends AbstractBaseListPlugin {

    /**
     * Entity with one record per preset field, filtered by datamodel. Records are loaded in
     * initData, then deleted and written again on save.
     */
    private static final String EPDM_DATAMODEL_PRESET = "epdm_dm_preset";
    /**
     * Page-cache key for the serialized dimension list from btn_dimcopy. Refresh re-applies it,
     * and a successful save removes it.
     */
    private static final String DIM_FROM_VOUCHER = "dim_from_voucher";
    /**
     * Page-cache key set to "true" when the loaded IT records already contain a fid field. Save
     * then keeps IT row 0 instead of stripping it as the added fid row.
     */
    private static final String Cache_Ithasfid = "Cache_Ithasfid";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these three reference columns arrive in click(), which opens the reference
        // picker for the row.
        this.addClickListeners("title_ref", "line_ref", "it_ref");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("sys", ResManager.loadKDString("系统预置", "DataModelPresetFromPlugin_1", "epm-epml-formplugin", new Object[0]));
        // Loading happens only when the opener passes a datamodel custom parameter. Without it the
        // grids stay empty and no fieldTypeListMap is cached, so field allocation starts from 1.
        Object datamodel = this.getView().getFormShowParameter().getCustomParam("datamodel");
        if (datamodel != null) {
            this.getModel().setValue("datamodel", datamodel);
            this.initData();
        }

    }


    /**
     * Rebuilds all three grids from stored records. It runs on create, on refresh and after save,
     * so any unsaved edits in the grids are replaced by what is stored.
     */
    private void initData() {
        Object datamodel = this.getView().getFormShowParameter().getCustomParam("datamodel");
        String selectFields = "id,type,field,content,datatype,ref,remark,label,creater,createtime,modifier,modifytime,dseq,reftype,reffield,ispreset,showfields,refsymbol,refext,syncbalance";
        // Ordering by dseq restores each grid's row order, because save writes dseq as the row
        // position within its own grid.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(EPDM_DATAMODEL_PRESET, selectFields, new QFilter[]{new QFilter("datamodel", "=", datamodel)}, "dseq");
        DynamicObjectCollection titleList = new DynamicObjectCollection();
        DynamicObjectCollection lineList = new DynamicObjectCollection();
        DynamicObjectCollection itList = new DynamicObjectCollection();
        Map<String, Set<String>> refMap = new HashMap<>(16);

        for (DynamicObject dynamicObject : dynamicObjects) {
            String type = dynamicObject.getString("type");
            if (DataModelPresetFieldTypeEnum.Title.name().equals(type)) {
                titleList.add(dynamicObject);
            } else if (DataModelPresetFieldTypeEnum.Line.name().equals(type)) {
                lineList.add(dynamicObject);
            } else {
                itList.add(dynamicObject);
            }
            // 获取引用类型与引用id
            String reftype = dynamicObject.getString("reftype");
            // Reference ids are grouped by reference type so that queryRefIdNameMap runs one query
            // per type rather than one per row.
            if (!StringUtils.isEmpty(reftype)) {
                Set<String> set = refMap.computeIfAbsent(reftype, k -> new HashSet<>(16));
                set.add(dynamicObject.getString("ref"));
            }
        }
        // 查询引用对象
        Map<String, String> refIdNameMap = queryRefIdNameMap(refMap);

        // Maps a field prefix to the numeric suffixes in use; for example fdim3 and fdim7 give
        // fdim -> [3, 7]. One map is shared by all three grids, so the same suffix is not handed
        // out twice across them.
        Map<String, List<Integer>> fieldTypeListMap = new HashMap<>(16);

        this.initList(titleList, DataModelPresetFieldTypeEnum.Title, refIdNameMap, fieldTypeListMap);
        this.initList(lineList, DataModelPresetFieldTypeEnum.Line, refIdNameMap, fieldTypeListMap);
        // The fid row is added before initList so it becomes IT row 0. Its name has no known
        // prefix, so setFieldIndex records nothing for it.
        itListAddFid(itList);
        this.initList(itList, DataModelPresetFieldTypeEnum.IT, refIdNameMap, fieldTypeListMap);

        // Stored as JSON because later events read it back through getfieldTypeListMap and write
        // it again after each change.
        this.getView().getPageCache().put("fieldTypeListMap", SerializationUtils.toJsonString(fieldTypeListMap));
        // Built from the loaded records only, so the added fid row takes no part in the comparison
        // below.
        List<String> fields = Arrays.stream(dynamicObjects).map(e -> e.getString("field")).collect(Collectors.toList());

        DynamicObject model = (DynamicObject) this.getModel().getValue("datamodel");
        // These are the field names the model service reports for this model. If any loaded preset
        // field is missing from them, a tip asks the user to save so both sides are brought into
        // line.
        List<String> iscDetails = (List) DataModelServiceHelper.get().getIscModelFields(model.getPkValue()).stream()
                .map(e -> e.get("field")).collect(Collectors.toList());
        List<String> iscNoExistFields = fields.stream().filter(e -> !iscDetails.contains(e)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(iscNoExistFields)) {
            this.getView().showTipNotification(ResManager.loadKDString("与集成云模型字段存在不一致，请点击保存进行同步。", "DataModelPresetFromPlugin_8", "epm-epml-formplugin", new Object[0]));
        }
    }

    /**
     * Clears the grid, writes one row per record and then locks cells. Content and remark stay
     * read-only on preset records and on every header row of the balance model. Datatype and label
     * are read-only on every loaded row, and syncbalance is editable only on fdim fields. An empty
     * list leaves the grid cleared.
     */
    private void initList(DynamicObjectCollection list, DataModelPresetFieldTypeEnum fieldType, Map<String, String> refIdNameMap, Map<String, List<Integer>> fieldTypeListMap) {
        String fieldTypeName = fieldType.name();
        String entryKey = fieldTypeName + "_list";
        this.getModel().deleteEntryData(entryKey);
        if (list.isEmpty()) {
            return;
        }
        IDataModel dataModel = this.getModel();
        DynamicObject model = (DynamicObject)this.getModel().getValue("datamodel");
        // Header rows of the balance model are locked as a whole because this model's id matches
        // the balance preset id.
        boolean isBalanceDim = DataModelPresetFieldTypeEnum.Title == fieldType && DataModelPresetEnum.T_EPM_BALANCE.getId().longValue() == model.getLong("id");

        // rows[index] is paired with list.get(index), so grid order follows list order, which is
        // dseq order.
        int[] rows = this.getModel().batchCreateNewEntryRow(entryKey, list.size());
        List<Integer> rockRow = new ArrayList<>(10);
        List<Integer> rockSyncbalanceRow = new ArrayList<>(10);
        for (int index = 0; index < rows.length; index++) {
            int row = rows[index];
            DynamicObject entryRowEntity = dataModel.getEntryRowEntity(entryKey, row);

            DynamicObject dynamicObject = list.get(index);
            // 系统预置字段或余额模型的表头字段锁定
            if (dynamicObject.getBoolean("ispreset") || isBalanceDim) {
                rockRow.add(row);
            }
            entryRowEntity.set(fieldTypeName + "_preset", dynamicObject.get("ispreset"));

            String field = dynamicObject.getString("field");
            // syncbalance is locked for every field outside the fdim range, for example fhdim2,
            // fcount1 or fid.
            if (!field.startsWith("fdim")) {
                rockSyncbalanceRow.add(row);
            }
            // Registers the field's numeric suffix so later allocations skip it; for example
            // fcount4 adds 4 under fcount.
            this.setFieldIndex(field, fieldTypeListMap, false);
            // Loaded rows are marked as not new. deleteentry_ refuses to delete such rows, and
            // buildFiledDy keeps their creator, create time and pk.
            entryRowEntity.set(fieldTypeName + "_isnew", false);
            entryRowEntity.set(fieldTypeName + "_field", field);
            entryRowEntity.set(fieldTypeName + "_content", dynamicObject.get("content"));
            entryRowEntity.set(fieldTypeName + "_datatype", dynamicObject.get("datatype"));
            String ref = dynamicObject.getString("ref");
            // The grid shows the resolved name and keeps the raw id in _refid, which is what save
            // writes back. If an id was not found by the query, the name is null.
            entryRowEntity.set(fieldTypeName + "_ref", refIdNameMap.get(ref));
            entryRowEntity.set(fieldTypeName + "_reftype", dynamicObject.get("reftype"));
            entryRowEntity.set(fieldTypeName + "_refid", ref);
            entryRowEntity.set(fieldTypeName + "_reffield", dynamicObject.get("reffield"));
            entryRowEntity.set(fieldTypeName + "_showfields", dynamicObject.get("showfields"));
            entryRowEntity.set(fieldTypeName + "_refsymbol", dynamicObject.get("refsymbol"));
            entryRowEntity.set(fieldTypeName + "_label", dynamicObject.get("label"));
            entryRowEntity.set(fieldTypeName + "_remark", dynamicObject.get("remark"));
            dataModel.setValue(fieldTypeName + "_creater", dynamicObject.get("creater"), row);
            entryRowEntity.set(fieldTypeName + "_createtime", dynamicObject.get("createtime"));
            // The stored record id is kept so that save can reuse it for this row.
            entryRowEntity.set(fieldTypeName + "_pk", dynamicObject.getLong("id"));
            entryRowEntity.set(fieldTypeName + "_refext", dynamicObject.get("refext"));
            entryRowEntity.set(fieldTypeName + "_syncbalance", dynamicObject.get("syncbalance"));
        }
        for (Integer i : rockRow) {
            this.getView().setEnable(false, i, fieldTypeName + "_content", fieldTypeName + "_remark");
        }
        for (Integer i1 : rows) {
            this.getView().setEnable(false, i1, fieldTypeName + "_datatype", fieldTypeName + "_label");
        }
        for (Integer i : rockSyncbalanceRow) {
            this.getView().setEnable(false, i, fieldTypeName + "_syncbalance");
        }

        this.getView().updateView(entryKey);
    }

    private void itListAddFid(DynamicObjectCollection itList) {
        // No fid row is added when no IT records were loaded, so an empty IT grid stays empty.
        if (itList == null || itList.isEmpty()) {
            return;
        }
        //如果已经存在fid的字段不新增
        DynamicObject fidDyn = itList.stream().filter(e -> "fid".equalsIgnoreCase(e.getString("field"))).findFirst().orElseGet(() -> null);
        // An existing fid record is used as loaded. The cache flag tells save not to strip row 0.
        if (null !=fidDyn) {
            getPageCache().put(Cache_Ithasfid, Boolean.TRUE.toString());
            return;
        }

        // The added row copies creator and modify data from the first loaded IT record. It gets no
        // id, type or reference.
        DynamicObject tempObject = itList.get(0);
        DynamicObject fidObject = new DynamicObject(itList.getDynamicObjectType());
        fidObject.set("label", "1");
        fidObject.set("field", "fid");
        fidObject.set("content", ResManager.loadKDString("主键", "DataModelPresetFromPlugin_2", "epm-epml-formplugin", new Object[0]));
        fidObject.set("datatype", "long");
        fidObject.set("ispreset", true);
        fidObject.set("creater", tempObject.get("creater"));
        fidObject.set("createtime", tempObject.get("createtime"));
        fidObject.set("modifier", tempObject.get("modifier"));
        fidObject.set("modifytime", tempObject.get("modifytime"));
        // Inserted at index 0. Save relies on this when it strips the row before writing records.
        itList.add(0, fidObject);
    }

    /**
     * Fields with none of the four prefixes, such as fid or faccount, are ignored. fdim is tested
     * first, and fhdim names do not start with fdim, so they are not confused. The rest of the
     * name after the prefix must parse as an integer; for example fattribute12 gives 12, and
     * anything else throws NumberFormatException.
     */
    private void setFieldIndex(String field, Map<String, List<Integer>> fieldTypeListMap, boolean isRemove) {
        String type;
        if (field.startsWith("fdim")) {
            type = "fdim";
        } else if (field.startsWith("fhdim")) {
            type = "fhdim";
        } else if (field.startsWith("fattribute")) {
            type = "fattribute";
        } else {
            if (!field.startsWith("fcount")) {
                return;
            }
            type = "fcount";
        }

        List<Integer> fdimList = fieldTypeListMap.computeIfAbsent(type, e -> new ArrayList<>(10));
        // fdim is an Integer object, so remove below calls List.remove(Object). It drops one
        // occurrence of the value, not the element at that index. A suffix registered twice needs
        // two removals.
        Integer fdim = Integer.parseInt(field.replace(type, ""));
        if (isRemove) {
            fdimList.remove(fdim);
        } else {
            fdimList.add(fdim);
        }
    }

    /**
     * Returns an empty mutable map when nothing is cached, and callers then allocate from 1. A
     * cached map is returned as deserialized from JSON.
     */
    private Map<String, List<Integer>> getfieldTypeListMap() {
        String str = this.getView().getPageCache().get("fieldTypeListMap");
        if (StringUtils.isNotEmpty(str)) {
            return (Map) SerializationUtils.fromJsonString(str, Map.class);
        } else {
            return new HashMap<>(16);
        }
    }

    /**
     * Handles the label and ref columns of all three grids. The grid prefix is the text before the
     * underscore; for example line_label gives line.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change in the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        if (!"title_ref".equals(propName) && !"line_ref".equals(propName) && !"it_ref".equals(propName)) {
            if ("title_label".equals(propName) || "line_label".equals(propName) || "it_label".equals(propName)) {
                String type = propName.split("_")[0];
                String label = (String) changeData.getNewValue();
                int rowIndex = changeData.getRowIndex();
                // If allocation fails because every suffix in the range is taken, the previous
                // label is restored. Otherwise the row gets a datatype matching the label.
                if (!this.setFieldName(type, label, rowIndex)) {
                    this.getModel().setValue(propName, changeData.getOldValue(), rowIndex);
                } else {
                    this.initNewRow(type, label, rowIndex);
                }
            }
        } else {
            String type = propName.split("_")[0];
            int rowIndex = changeData.getRowIndex();
            // Clearing the displayed reference name also clears refid, reffield, reftype and
            // refext. showfields and refsymbol keep their values.
            if (StringUtils.isEmpty((String) changeData.getNewValue())) {
                this.getModel().setValue(type + "_refid", (Object) null, rowIndex);
                this.getModel().setValue(type + "_reffield", (Object) null, rowIndex);
                this.getModel().setValue(type + "_reftype", (Object) null, rowIndex);
                this.getModel().setValue(type + "_refext", (Object) null, rowIndex);
            }
        }
    }

    /**
     * SYS and DIM labels set datatype to varchar and METRIC sets decimal. Any other label,
     * including null, leaves datatype unchanged.
     */
    private void initNewRow(String type, String label, int row) {
        if (!DataModelPresetLabelEnum.SYS.getValue().equals(label) && !DataModelPresetLabelEnum.DIM.getValue().equals(label)) {
            if (DataModelPresetLabelEnum.METRIC.getValue().equals(label)) {
                this.getModel().setValue(type + "_datatype", "decimal", row);
            }
        } else {
            this.getModel().setValue(type + "_datatype", "varchar", row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "title_ref":
            case "line_ref":
            case "it_ref":
                // The grid prefix is the key without _ref; for example it_ref gives it.
                String entry = key.replace("_ref", "");

                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setFormId("epdm_dm_ref");
                // The focused row's current reference settings are passed so the picker opens with
                // them filled in.
                formShowParameter.setCustomParam("refid", this.getModel().getValue(entry + "_refid"));
                formShowParameter.setCustomParam("reffield", this.getModel().getValue(entry + "_reffield"));
                formShowParameter.setCustomParam("reftype", this.getModel().getValue(entry + "_reftype"));
                formShowParameter.setCustomParam("showfields", this.getModel().getValue(entry + "_showfields"));
                formShowParameter.setCustomParam("refsymbol", this.getModel().getValue(entry + "_refsymbol"));
                formShowParameter.setCustomParam("refext", this.getModel().getValue(entry + "_refext"));

                Object datamodel = this.getView().getFormShowParameter().getCustomParam("datamodel");
                String title_field = (String) this.getModel().getValue(entry + "_field");
                // SHOW_ACCOUNT is true only for the faccount field of the balance model. The model
                // is matched by comparing the opener's datamodel parameter, as a string, with the
                // balance preset id.
                boolean showAccount = null != datamodel && datamodel.toString().equals(DataModelPresetEnum.T_EPM_BALANCE.getId().toString()) && "faccount".equals(title_field);
                formShowParameter.setCustomParam("SHOW_ACCOUNT", showAccount);
                // The clicked key becomes the callback action id, and closedCallBack uses it to
                // pick the grid.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
                this.getView().showForm(formShowParameter);
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "title_ref":
            case "line_ref":
            case "it_ref":
                Map<String, Object> returnData = (Map) closedCallBackEvent.getReturnData();
                // Null return data, for example when the picker is closed without a choice,
                // changes nothing.
                if (returnData != null) {
                    String type = actionId.replace("_ref", "");
                    EntryGrid entryGrid = this.getControl(type + "_list");
                    // Every selected row of the grid receives the chosen reference, not only the
                    // row whose cell was clicked. The returned key "symbol" fills the refsymbol
                    // column.
                    int[] selectRows = entryGrid.getSelectRows();
                    for (int selectRow : selectRows) {
                        this.getModel().setValue(type + "_ref", returnData.get("name"), selectRow);
                        this.getModel().setValue(type + "_refid", returnData.get("id"), selectRow);
                        this.getModel().setValue(type + "_reffield", returnData.get("field"), selectRow);
                        this.getModel().setValue(type + "_reftype", returnData.get("type"), selectRow);
                        this.getModel().setValue(type + "_showfields", returnData.get("showfields"), selectRow);
                        this.getModel().setValue(type + "_refsymbol", returnData.get("symbol"), selectRow);
                        this.getModel().setValue(type + "_refext", returnData.get("refext"), selectRow);
                    }
                }
                break;
            default:
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Validates save and intercepts row deletion. Cancelling here stops the standard
        // operation, so afterDoOperation does not see a successful save.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("save".equals(operateKey)) {
            // Save is cancelled unless the current user holds this permission item on
            // epdm_dm_preset within the current app.
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), AppUtils.getAppPkId(this.getView()), "epdm_dm_preset", "4715a0df000000ac");
            if (!permission) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有预置模型的修改权限。", "DataModelPresetFromPlugin_3", "epm-epml-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            List<String> contentList = new ArrayList<>(10);
            // Descriptions from all three grids are pooled, so the same description in two
            // different grids also blocks save.
            this.getModel().getEntryEntity("title_list").forEach(a -> contentList.add(a.getString("title_content")));
            this.getModel().getEntryEntity("line_list").forEach(a -> contentList.add(a.getString("line_content")));
            this.getModel().getEntryEntity("it_list").forEach(a -> contentList.add(a.getString("it_content")));
            Set<String> contentSet = new HashSet<>(16);
            // Checking stops at the first bad or repeated description. One tip is shown and save
            // is cancelled.
            for (String content : contentList) {
                // 校验是否存在特殊字符
                if (!DataModelPresetHelper.checkContentCode(content)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("字段描述仅支持：中文、英文、数字、下划线、横线。",
                                    "DatamodelMainTableFromPlugin_10", "epm-epml-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (contentSet.contains(content)) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("字段描述不能重复：%1$s。",
                                    "DatamodelMainTableFromPlugin_11", "epm-epml-formplugin", new Object[0]),
                            content));
                    args.setCancel(true);
                    return;
                }
                contentSet.add(content);
            }

        } else if (operateKey.contains("deleteentry_")) {
            // Operation keys look like deleteentry_title, and the second underscore-separated part
            // names the grid.
            String type = operateKey.split("_")[1];
            EntryGrid entryGrid = this.getControl(type + "_list");
            int[] selectRows = entryGrid.getSelectRows();
            boolean hasPreset = false;
            boolean hasSave = false;
            // A preset row in the selection always blocks the delete, and that check comes before
            // the saved-row check. A non-preset row not marked new counts as already saved.
            for (int selectRow : selectRows) {
                if (D.x(this.getModel().getValue(type + "_preset", selectRow))) {
                    hasPreset = true;
                } else if (!D.x(this.getModel().getValue(type + "_isnew", selectRow))) {
                    hasSave = true;
                }
            }
            if (hasPreset) {
                this.getView().showTipNotification(ResManager.loadKDString("预置字段不允许删除。", "DataModelPresetFromPlugin_4", "epm-epml-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (hasSave) {
                this.getView().showTipNotification(ResManager.loadKDString("已生效字段不允许删除。", "DataModelPresetFromPlugin_5", "epm-epml-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // deleteField has already removed the rows and released their suffixes. The standard
            // delete is cancelled so the rows are not deleted a second time.
            this.deleteField(type);
            args.setCancel(true);
        } else if (operateKey.contains("copyentryrow_")) {
        }
    }

    /**
     * Also runs deleteField when a message box with a callback id containing deleteentry_ is
     * answered Yes. The grid prefix is the text after deleteentry_.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (callBackId.contains("deleteentry_") && result == MessageBoxResult.Yes) {
            String type = callBackId.replace("deleteentry_", "");
            this.deleteField(type);
        }

    }

    /**
     * Releases each selected row's suffix before the rows are removed, while their field values
     * can still be read, then writes the map back to the cache. For example, with fdim suffixes
     * [1..5], deleting the fdim5 row leaves a highest value of 4, so the next fdim allocation
     * returns 5 again.
     */
    private void deleteField(String type) {
        EntryGrid entryGrid = this.getControl(type + "_list");
        int[] selectRows = entryGrid.getSelectRows();
        Map<String, List<Integer>> fieldTypeListMap = getfieldTypeListMap();
        for (int selectRow : selectRows) {
            String _field = (String) this.getModel().getValue(type + "_field", selectRow);
            this.setFieldIndex(_field, fieldTypeListMap, true);
        }

        this.getView().getPageCache().put("fieldTypeListMap", SerializationUtils.toJsonString(fieldTypeListMap));

        this.getModel().deleteEntryRows(entryGrid.getKey(), selectRows);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        DynamicObject datamodel = (DynamicObject) this.getModel().getValue("datamodel");
        // 保存
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            DynamicObjectCollection titleList = this.getModel().getEntryEntity("title_list");
            DynamicObjectCollection lineList = this.getModel().getEntryEntity("line_list");
            DynamicObjectCollection itList = this.getModel().getEntryEntity("it_list");
            // Row 0 is removed only when loading added the fid row itself, so it must still be the
            // fid row. When no IT rows were loaded, no fid row was added.
            if(!Boolean.parseBoolean(getPageCache().get(Cache_Ithasfid)) && !itList.isEmpty()
                    && "fid".equalsIgnoreCase(itList.get(0).getString("it_field"))){
                // 去掉加载时补充的fid行
                itList.remove(0);
            }
            // This is the data model's id, used as the filter for its preset records. It is
            // unrelated to the fid field.
            long fid = datamodel.getLong("id");
            // 查询数据模型对应的主表id
            Map<Long, Long> dmMainIds = DataModelPresetHelper.getDataModelMainIdMap(Lists.newArrayList(fid));
            Long dmMainId = dmMainIds.get(fid);
            // Records are built from the header, line and IT grids in that order, and dseq
            // restarts at 0 for each grid.
            DynamicObjectCollection dynamicObjects = this.buildFiledDy(titleList, DataModelPresetFieldTypeEnum.Title, dmMainId);
            dynamicObjects.addAll(this.buildFiledDy(lineList, DataModelPresetFieldTypeEnum.Line, dmMainId));
            dynamicObjects.addAll(this.buildFiledDy(itList, DataModelPresetFieldTypeEnum.IT, dmMainId));
            QFilter qFilter = new QFilter("datamodel", "=", fid);
            // Every stored preset of the model is deleted and the full list saved again. Rows
            // loaded from the database keep their ids through _pk.
            TXUtils.required(tx -> {
                DeleteServiceHelper.delete(EPDM_DATAMODEL_PRESET, qFilter.toArray());
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                // Each record becomes a field definition with its field, its content as label and
                // its datatype. The private, primary-key and required flags are always "0".
                List<Map<String, Object>> fields = dynamicObjects.stream().map(o -> {
                    Map<String, Object> field = new HashMap<>(16);
                    field.put("is_private", "0");
                    field.put("is_primary_key", "0");
                    field.put("field", o.getString("field"));
                    field.put("label", o.getString("content"));
                    field.put("is_required", "0");
                    field.put("data_type", o.getString("datatype"));
                    return field;
                }).collect(Collectors.toList());

                // updateTableModel runs under TXUtils.requiresNew named isc.updateTableModel. A
                // result without an id throws its msg as KDBizException, and any exception inside
                // is rethrown as KDBizException carrying only its message.
                TXUtils.requiresNew("isc.updateTableModel", tx1 -> {
                    try {
                        Map<String, Object> resultMap = DataModelPresetFormHepler.updateTableModel(fid, fields);
                        if (resultMap.get("id") != null) {
                            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataModelPresetFromPlugin_6", "epm-epml-formplugin", new Object[0]));
                            this.initData();
                        } else {
                            throw new KDBizException(resultMap.get("msg").toString());
                        }
                    } catch (Exception e) {
                        throw new KDBizException(e.getMessage());
                    }
                });
            });
            // The grids reload again after the transaction, so the new pk values and creators show
            // up.
            this.initData();
            FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
            String operatename = formOperate.getOption().getVariableValue("operatename");
            // The copied voucher dimensions are now stored, so refresh stops re-applying them.
            getPageCache().remove(DIM_FROM_VOUCHER);
            writeLog(new OpCodeInfo(operateKey, operatename), OperationMsgUtil.getSaveSucTipWithNumber(datamodel.getString("number")));
        } else if ("refresh".equals(operateKey)) {
            // Refresh reloads from the database and then re-applies any voucher dimensions copied
            // since the last save. Those rows would otherwise be lost.
            this.initData();
            String dimsFromVoucher = getPageCache().get(DIM_FROM_VOUCHER);
            if (dimsFromVoucher != null) {
                DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) ObjectSerialUtil.deSerializedBytes(dimsFromVoucher);
                fillDims(dynamicObjects);
                getView().updateView();
            }

        } else if (operateKey.contains("copyentryrow_")) {
            // The grid prefix is the text after copyentryrow_; for example copyentryrow_line gives
            // line.
            String type = operateKey.replace("copyentryrow_", "");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(type + "_list");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                String field = dynamicObject.getString(type + "_field");
                // Only rows whose field is empty get a new field name here; rows that already have
                // one keep it.
                if (StringUtils.isEmpty(field)) {
                    String label = dynamicObject.getString(type + "_label");
                    // 凭证模型的行字段复制后，标签为"1"的先清空
                    String number = datamodel.getString("number");
                    // In the voucher model's line grid, a copied row with label "1" has its label
                    // cleared. The label is then read from the row again rather than from the
                    // local variable, so a null label makes setFieldName allocate nothing.
                    if (DataModelPresetEnum.T_EPM_VOUCHER.getNumber().equals(number) && "line".equals(type) && "1".equals(label)) {
                        this.getModel().setValue(type + "_label", null, i);
                    }
                    // The result is ignored. When the range is full, a tip is shown and the row
                    // keeps an empty field.
                    this.setFieldName(type, dynamicObject.getString(type + "_label"), i);
                }
            }
        } else if (operateKey.contains("newentry_")) {
            String type = operateKey.replace("newentry_", "");
            String entry = type + "_list";
            EntryGrid entryGrid = this.getControl(entry);
            int[] selectRows = entryGrid.getSelectRows();
            // Each selected new row gets a field name from its label. The first failure deletes
            // all selected rows and ends the loop. A row with a null label passes without a field
            // name.
            for (int selectRow : selectRows) {
                if (!this.setFieldName(type, (String) this.getModel().getValue(type + "_label", selectRow), selectRow)) {
                    this.getModel().deleteEntryRows(entry, selectRows);
                    break;
                } else {
                    this.initNewRow(type, (String) this.getModel().getValue(type + "_label", selectRow), selectRow);
                }
            }
        } else if ("btn_dimcopy".equals(operateKey)) {
            // 复制维度
            DynamicObjectCollection dynamicObjects = DataModelPresetHelper.queryVoucherDim(true);
            fillDims(dynamicObjects);
            // Kept serialized in the page cache so that a refresh before save can merge them
            // again.
            getPageCache().put(DIM_FROM_VOUCHER, ObjectSerialUtil.toByteSerialized(dynamicObjects));
        }
    }

    /**
     * Merges a dimension list into the header grid. Header rows whose field is in the list are
     * updated in place, and fdim header rows not in the list are removed. Other header rows are
     * left alone, and dimensions with no matching row are appended as new rows. When the list
     * repeats a field, its first occurrence is used.
     */
    private void fillDims(DynamicObjectCollection dynamicObjects) {
        // 已选择维度
        Map<String, DynamicObject> fieldDynMap = dynamicObjects.stream().collect(Collectors.toMap(dy -> dy.getString("field"), dy -> dy, (v1, v2) -> v1));
        // 获取引用对象id 类型
        Map<String, Set<String>> refMap = new HashMap<>(16);
        fieldDynMap.forEach((k, v) -> {
            String refType = v.getString("reftype");
            if (!StringUtils.isEmpty(refType)) {
                Set<String> set = refMap.computeIfAbsent(refType, key -> new HashSet<>(16));
                set.add(v.getString("ref"));
            }
        });

        // 查询引用对象名称
        Map<String, String> refIdNameMap = queryRefIdNameMap(refMap);

        // 已删除的字段除去
        List<Integer> delFieldsIndex = new ArrayList<>(16);
        // 已添加字段
        int index = 0;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("title_list");
        for (DynamicObject dynamicObject : entryEntity) {
            String string = dynamicObject.getString("title_field");
            DynamicObject dyn;
            // Removing a matched entry means fieldDynMap ends up holding only the dimensions that
            // still need a new row.
            if ((dyn = fieldDynMap.remove(string)) != null) {
                // seq is 1-based, so seq minus 1 is the row index used by setValue.
                int rowIndex = dynamicObject.getInt("seq") - 1;
                String refId = dyn.getString("ref");
                String titleRef = refIdNameMap.get(refId);
                this.getModel().setValue("title_ref", titleRef, rowIndex);
                this.getModel().setValue("title_refid", refId, rowIndex);
                fillRowByDyn(dyn, rowIndex);
            } else if (string.startsWith("fdim")) {
                // 只删除fdim维度，不影响辅助维度
                delFieldsIndex.add(index);
            }
            // index counts every header row, so the collected positions line up with the grid
            // rows.
            index++;
        }
        // 新增维度添加到尾部
        fieldDynMap.keySet().stream().sorted().forEach(key -> {
            // Remaining dimensions are appended in plain string order of field name, so fdim10
            // comes before fdim2. Each new row is marked new and not preset, gets the DIM label,
            // and has content and label locked.
            DynamicObject dyn = fieldDynMap.get(key);
            int rowIndex = this.getModel().createNewEntryRow("title_list");
            String refId = dyn.getString("ref");
            String titleRef = refIdNameMap.get(refId);
            this.getModel().setValue("title_field", key, rowIndex);
            this.getModel().setValue("title_isnew", true, rowIndex);
            this.getModel().setValue("title_preset", false, rowIndex);
            this.getModel().setValue("title_ref", titleRef, rowIndex);
            this.getModel().setValue("title_refid", refId, rowIndex);
            this.getModel().setValue("title_label", DataModelPresetLabelEnum.DIM.getValue(), rowIndex);
            fillRowByDyn(dyn, rowIndex);
            this.getView().setEnable(false, rowIndex, "title_content", "title_label");
        });
        // Deletion comes last. New rows are only added at the end, so the collected positions
        // still point at the same earlier rows.
        if (CollectionUtils.isNotEmpty(delFieldsIndex)) {
            this.getModel().deleteEntryRows("title_list", delFieldsIndex.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * Copies content, datatype, remark, reftype, reffield and showfields into the given header
     * row. The caller sets the reference name and id. It is protected, so a subclass can override
     * it.
     */
    protected void fillRowByDyn(DynamicObject dyn, int rowIndex) {
        this.getModel().setValue("title_content", dyn.get("content"), rowIndex);
        this.getModel().setValue("title_datatype", dyn.get("datatype"), rowIndex);
        this.getModel().setValue("title_remark", dyn.get("remark"), rowIndex);
        this.getModel().setValue("title_reftype", dyn.get("reftype"), rowIndex);
        this.getModel().setValue("title_reffield", dyn.get("reffield"), rowIndex);
        this.getModel().setValue("title_showfields", dyn.get("showfields"), rowIndex);
    }

    /**
     * Runs one query per reference type against that type's entity and returns a map from id
     * string to name. Entityobject ids are used as strings, while other ids are parsed as long, so
     * a non-numeric id throws NumberFormatException. A type name not in DataModelRefTypeEnum
     * throws IllegalArgumentException from valueOf. An empty refMap gives an empty map with no
     * queries.
     */
    private Map<String, String> queryRefIdNameMap(Map<String, Set<String>> refMap) {
        Map<String, String> refIdNameMap = new HashMap<>(refMap.size());
        for (Map.Entry<String, Set<String>> entry : refMap.entrySet()) {
            DataModelRefTypeEnum dataModelRefTypeEnum = DataModelRefTypeEnum.valueOf(entry.getKey());
            QFilter qFilter;
            if (DataModelRefTypeEnum.Entityobject != dataModelRefTypeEnum) {
                // 其他的都是id
                qFilter = new QFilter("id", "in", entry.getValue().stream().map(Long::parseLong).collect(Collectors.toSet()));
            } else {
                qFilter = new QFilter("id", "in", entry.getValue());
            }
            DynamicObjectCollection refObjs = QueryServiceHelper.query(dataModelRefTypeEnum.getEntity(), "id,name", qFilter.toArray());
            refIdNameMap.putAll(refObjs.stream().collect(Collectors.toMap(o -> o.getString("id"), o -> o.getString("name"))));
        }
        return refIdNameMap;
    }

    /**
     * Creates a new preset record for every grid row. Type is the enum name, and dseq is the row
     * position counting from 0; for example the third line row gets type Line and dseq 2.
     */
    private DynamicObjectCollection buildFiledDy(DynamicObjectCollection list, DataModelPresetFieldTypeEnum fieldType, Long dmMainId) {
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        Object datamodel = this.getModel().getValue("datamodel");
        String fieldTypeName = fieldType.name();
        for (int i = 0; i < list.size(); i++) {
            DynamicObject viewObject = list.get(i);
            Boolean preset = (Boolean) viewObject.get(fieldTypeName + "_preset");
            String field = viewObject.getString(fieldTypeName + "_field");
            String label = viewObject.getString(fieldTypeName + "_label");

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(EPDM_DATAMODEL_PRESET);
            dynamicObject.set("datamodel", datamodel);
            dynamicObject.set("type", fieldTypeName);
            dynamicObject.set("field", field);
            dynamicObject.set("content", viewObject.get(fieldTypeName + "_content"));
            dynamicObject.set("datatype", viewObject.get(fieldTypeName + "_datatype"));
            dynamicObject.set("reftype", viewObject.get(fieldTypeName + "_reftype"));
            dynamicObject.set("ref", viewObject.get(fieldTypeName + "_refid"));
            dynamicObject.set("reffield", viewObject.get(fieldTypeName + "_reffield"));
            dynamicObject.set("showfields", viewObject.get(fieldTypeName + "_showfields"));
            dynamicObject.set("refsymbol", viewObject.get(fieldTypeName + "_refsymbol"));
            dynamicObject.set("ispreset", preset);
            dynamicObject.set("label", label);
            dynamicObject.set("remark", viewObject.get(fieldTypeName + "_remark"));
            dynamicObject.set("refext", viewObject.get(fieldTypeName + "_refext"));
            dynamicObject.set("syncbalance", viewObject.get(fieldTypeName + "_syncbalance"));
            // The current user and time are read for each row and become its modifier and modify
            // time.
            Long userId = UserUtils.getUserId();
            Date now = TimeServiceHelper.now();
            boolean isnew = viewObject.getBoolean(fieldTypeName + "_isnew");
            // New rows take the current user as creator. Loaded rows keep their original creator
            // and create time and set id from _pk, so the re-saved record keeps its stored id.
            if (isnew) {
                dynamicObject.set("creater", userId);
                dynamicObject.set("createtime", now);
            } else {
                dynamicObject.set("creater", viewObject.get(fieldTypeName + "_creater"));
                dynamicObject.set("createtime", viewObject.get(fieldTypeName + "_createtime"));
                dynamicObject.set("id", viewObject.get(fieldTypeName + "_pk"));
            }
            dynamicObject.set("modifier", userId);
            dynamicObject.set("modifytime", now);
            dynamicObject.set("dseq", i);
            // mainmodel is set only when IDUtils.isNotNull accepts the main model id looked up for
            // this model.
            if (IDUtils.isNotNull(dmMainId)) {
                dynamicObject.set("mainmodel", dmMainId);
            }
            dynamicObjects.add(dynamicObject);
        }
        return dynamicObjects;
    }

    /**
     * Returns true without allocating when the label is null. Otherwise it allocates a name from
     * the cached map, writes it to the row's field, and caches the updated map. KDBizException is
     * the only failure caught: it is shown as a tip, false is returned, and the cache is not
     * updated. An unmatched label or model writes an empty field and still returns true.
     */
    private boolean setFieldName(String type, String label, int row) {
        if (label == null) {
            return true;
        } else {
            try {
                Map<String, List<Integer>> fieldTypeListMap = this.getfieldTypeListMap();
                String field = this.getFieldName(fieldTypeListMap, label, type);
                this.getModel().setValue(type + "_field", field, row);
                this.getView().getPageCache().put("fieldTypeListMap", SerializationUtils.toJsonString(fieldTypeListMap));
                return true;
            } catch (KDBizException e) {
                this.getView().showTipNotification(e.getMessage());
                return false;
            }
        }
    }

    /**
     * Picks the prefix and upper limit from the model number and label. For the voucher model: SYS
     * gives fattribute up to 20, DIM on the header grid gives fhdim up to 10, other DIM gives fdim
     * up to 100, and METRIC gives fcount up to 20. The balance model uses the same limits but puts
     * header dimensions in fdim. The cashflow model caps fattribute and fcount at 10. Any other
     * model or label returns an empty string.
     */
    private String getFieldName(Map<String, List<Integer>> fieldTypeListMap, String label, String type) {
        String number = ((DynamicObject) this.getModel().getValue("datamodel")).getString("number");
        String field = "";
        if (DataModelPresetEnum.T_EPM_VOUCHER.getNumber().equals(number)) {
            if (DataModelPresetLabelEnum.SYS.getValue().equals(label)) {
                field = this.getFieldName(fieldTypeListMap, "fattribute", 20);
            } else if (DataModelPresetLabelEnum.DIM.getValue().equals(label) && DataModelPresetFieldTypeEnum.Title.name().equalsIgnoreCase(type)) {
                field = this.getFieldName(fieldTypeListMap, "fhdim", 10);
            } else if (DataModelPresetLabelEnum.DIM.getValue().equals(label)) {
                field = this.getFieldName(fieldTypeListMap, "fdim", 100);
            } else if (DataModelPresetLabelEnum.METRIC.getValue().equals(label)) {
                field = this.getFieldName(fieldTypeListMap, "fcount", 20);
            }
        } else if (DataModelPresetEnum.T_EPM_BALANCE.getNumber().equals(number)) {
            if (DataModelPresetLabelEnum.SYS.getValue().equals(label)) {
                field = this.getFieldName(fieldTypeListMap, "fattribute", 20);
            } else if (DataModelPresetLabelEnum.DIM.getValue().equals(label)) {
                field = this.getFieldName(fieldTypeListMap, "fdim", 100);
            } else if (DataModelPresetLabelEnum.METRIC.getValue().equals(label)) {
                field = this.getFieldName(fieldTypeListMap, "fcount", 20);
            }
        } else if (DataModelPresetEnum.T_EPM_CASHFLOW.getNumber().equals(number)) {
            if (DataModelPresetLabelEnum.SYS.getValue().equals(label)) {
                field = this.getFieldName(fieldTypeListMap, "fattribute", 10);
            } else if (DataModelPresetLabelEnum.DIM.getValue().equals(label)) {
                field = this.getFieldName(fieldTypeListMap, "fdim", 100);
            } else if (DataModelPresetLabelEnum.METRIC.getValue().equals(label)) {
                field = this.getFieldName(fieldTypeListMap, "fcount", 10);
            }
        }

        return field;
    }

    /**
     * Records the chosen number in the prefix's list before returning, so the next call sees it as
     * used. For example, fdim holding [1, 2, 5] with max 100 adds 6 and returns fdim6.
     */
    private String getFieldName(Map<String, List<Integer>> fieldTypeListMap, String type, int max) {
        List<Integer> fieldTypeList = fieldTypeListMap.computeIfAbsent(type, e -> new ArrayList<>(10));
        int nextValue = this.findNextValue(fieldTypeList, max);
        fieldTypeList.add(nextValue);
        return type + nextValue;
    }

    /**
     * Normally returns one above the highest used number rather than the lowest gap: [1, 2, 5]
     * gives 6, and an empty list gives 1. Gaps are searched only once the highest value reaches
     * max.
     */
    private int findNextValue(List<Integer> list, int max) {
        int maxValue = 0;
        for (Integer integer : list) {
            int value = integer;
            if (value > maxValue) {
                maxValue = value;
            }
        }

        // A used value above max, for example from stored data, also sends the search into the gap
        // branch.
        if (maxValue < max) {
            return maxValue + 1;
        } else {
            // Collects every number from 1 to max and removes the used ones. For max 10 with all
            // numbers except 4 used, only 4 remains.
            Set<Integer> availableValues = new HashSet<>(16);

            for (int i = 1; i <= max; ++i) {
                availableValues.add(i);
            }

            for (Integer integer : list) {
                int value = integer;
                availableValues.remove(value);
            }

            if (!availableValues.isEmpty()) {
                // Returns whichever free number HashSet iteration yields first, which is not
                // guaranteed to be the lowest. When none is free, KDBizException is thrown and
                // setFieldName shows it as a tip.
                return availableValues.iterator().next();
            } else {
                throw new KDBizException(ResManager.loadKDString("可扩展的字段数数量已满，无法新增。", "DataModelPresetFromPlugin_7", "epm-epml-formplugin", new Object[0]));
            }
        }
    }

}
