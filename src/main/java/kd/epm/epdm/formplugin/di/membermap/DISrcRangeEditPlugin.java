/*
 * Backs the edit form for one member-mapping source range: it picks a source model and its fields,
 * checks them and hands the built range back to the calling form instead of saving it itself.
 * Opening parameters ("parent", "membermap", "type", "label", "uniquekey") seed new records, shape
 * the visible controls and take part in validation. Changing the model type or model reloads the
 * field choices. For entity models, fields come from a separate selection form, and the entry keys
 * cached while loading fields are read back during validation. After a successful save, the range
 * gets a new id, is validated, and is returned to the parent before the form closes.
 */
package kd.epm.epdm.formplugin.di.membermap;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.enums.DISrcrangePresetEnum;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.di.membermap.model.SrcRange;

public class DISrcRangeEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, IDIMemberMappingCommon {

    public void getEntityType(GetEntityTypeEventArgs e) {
        getEntityTypeCommon(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EpbsControlUtils.addF7SelectListener(this.getView(), this, "model", "srcmodel", "bizmodel_basedata");
        addClickListeners("entryfields");
    }

    /**
     * Fills the application combo on every bind. Only ADDNEW seeds values from the opening
     * parameters, and the "metric" control is shown for any mapping type except SIMPLE.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        initAppCombo(new ArrayList<>(DIMemberMappingEditPlugin.appTypes));

        String mapType = (String) formShowParameter.getCustomParam("type");
        if (OperationStatus.ADDNEW == status) {
            getModel().setValue("parent", IDUtils.toLong(formShowParameter.getCustomParam("parent")));
            getModel().setValue("membermap", IDUtils.toLong(formShowParameter.getCustomParam("membermap")));
            getModel().setValue("type", mapType);

            String label = (String) formShowParameter.getCustomParam("label");
            // The preset for the label decides the model type. When the preset has a form, the
            // type is fixed and its combo is hidden; when the form is empty, the user picks the
            // type.
            DISrcrangePresetEnum presetEnum = DISrcrangePresetEnum.getByLabel(label);

            getModel().setValue("label", label);
            getModel().setValue("srcmodeltype", presetEnum.getForm());
            this.getView().setVisible(StringUtils.isEmpty(presetEnum.getForm()), "srcmodeltype");
            initModel(presetEnum.getForm());
            ((BasedataEdit) getPlugin().getControl("srcmodel")).setMustInput(true);
            getView().setVisible(false, "bizmodel_basedata");
            // Marks the seeded defaults as unchanged, so closing an untouched new form is not
            // treated as an edit.
            getModel().setDataChanged(false);

        }
        DimMappTypeEnum typeEnum = DimMappTypeEnum.getByCode(mapType);
        getView().setVisible(typeEnum != DimMappTypeEnum.SIMPLE, "metric");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String pkey = e.getProperty().getName();
        switch (pkey) {
            case "srcmodeltype":
                // A new model type clears the chosen model and the field choices, because the old
                // model may not belong to the new type.
                getModel().setValue("srcmodel", null);
                initFields(null);
                break;
            case "srcmodel":
                // Falls through on purpose: after switching between the entry-field and plain
                // field controls, field choices reload from the new model value just as for
                // "bizmodel_basedata".
                updateCtrlShow();
            case "bizmodel_basedata":
                initFields(e.getChangeSet()[0].getNewValue());
                break;
            case "app":
                changeApp("srcmodel", "srcfield");
                break;
            case "model":
                changeModel("srcmodel", "srcfield");
                break;
            case "entryfields":
                // Clearing the display text also clears "srcfield", so the two never disagree.
                if (StringUtils.isEmpty((String) e.getChangeSet()[0].getNewValue())) {
                    // 清空分录字段的值
                    fillBackEntryFields(null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("entryfields".equals(control.getKey())) {
            openEntryFieldSelForm();
        }
    }

    /**
     * 打开字段选择页面
     */
    private void openEntryFieldSelForm() {
        // Passes the source model id (0 when none is chosen) and the fields already held in
        // "srcfield", so the selection form can reopen with them preselected.
        Map<String, Object> param = new HashMap<>(16);
        param.put("resourceId", getSrcModelId());

        List<String> selectList = DIMemberMapHelper.get().getFieldsByComboValue((String) this.getModel().getValue("srcfield"));
        param.put("chooseList", selectList);

        FormOpener.showForm(this, "epdm_etl_field_select", "", param, "EntryFieldSel");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Null return data means the form closed without a choice, so the current fields are kept.
        if (returnData == null) {
            return;
        }
        if ("EntryFieldSel".equals(actionId)) {
            fillBackEntryFields((List<Map<String, Object>>) returnData);
        }
    }

    /**
     * 回填分录字段集合
     */
    private void fillBackEntryFields(List<Map<String, Object>> fieldList) {
        // Writes two views of one choice. For example, [{fullnumber "e1.a", label "Amt"},
        // {fullnumber "e2.b", label "Qty"}] gives the display text "e1.a Amt;  e2.b Qty" and
        // "srcfield" "e1.a,e2.b". A null or empty list clears both fields.
        String listVal = null;
        String strVal = null;
        if (CollectionUtils.isNotEmpty(fieldList)) {
            List<String> fieldKeyList = new ArrayList<>(fieldList.size());
            List<String> fieldNameKeyList = new ArrayList<>(fieldList.size());
            for (Map<String, Object> field : fieldList) {
                String longNumber = (String) field.get("fullnumber");
                String name = (String) field.get("label");
                fieldNameKeyList.add(longNumber + " " + name);
                fieldKeyList.add(longNumber);
            }
            listVal = String.join(",", fieldKeyList);
            strVal = String.join(";  ", fieldNameKeyList);
        }
        this.getModel().setValue("entryfields", strVal);
        this.getModel().setValue("srcfield", listVal);
    }

    private void updateCtrlShow() {
        Long srcModelId = getSrcModelId();
        // Entity models choose fields through the entry-field popup and other models use the
        // "srcfield" control, so only one of the two is shown.
        boolean showFieldCtrl = DataModelServiceHelper.get().isEntityModel(srcModelId);
        this.getView().setVisible(showFieldCtrl, "entryfields");
        this.getView().setVisible(!showFieldCtrl, "srcfield");
        // 清空字段选择控件
        this.getModel().setValue("entryfields", null);
        // The popup field becomes required only for entity models. Its value is cleared first, so
        // a choice made for a previous model is not carried over.
        if (showFieldCtrl) {
            ((TextEdit) getPlugin().getControl("entryfields")).setMustInput(true);
        }
    }

    /**
     * 取得来源模型ID，为空时返回0
     */
    private Long getSrcModelId() {
        // Reads the raw id behind the "srcmodel" base-data field, so no model object has to be
        // loaded. 0 stands for "no model".
        Long srcModelId = (Long) this.getModel().getValue("srcmodel_id");
        if (srcModelId == null) {
            srcModelId = 0L;
        }
        return srcModelId;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Builds and returns the range only after the save operation itself succeeds.
        if ("save".equals(operateKey) && e.getOperationResult().isSuccess()) {
            save();
        }
    }

    private void save() {
        SrcRange srcRange = DIMemberMapHelper.get().toSrcRange(getModel().getDataEntity());
        // A new id is generated on each save and also used as the version group, so every returned
        // range starts its own version group.
        srcRange.setId(ID.genLongId());
        srcRange.setVersionGroup(srcRange.getId());
        srcRange.setParent(IDUtils.toLong(getView().getFormShowParameter().getCustomParam("parent")));
        srcRange.setMembermap(IDUtils.toLong(getView().getFormShowParameter().getCustomParam("membermap")));
        List<String> srcFields = DIMemberMapHelper.get().getFieldsByComboValue((String) this.getModel().getValue("srcfield"));
        srcRange.getSrcmodel().setFields(srcFields);
        if (StringUtils.isNotEmpty((String) this.getModel().getValue("metric"))) {
            // The "$metric$" marker is added to the model's field list only when a metric is
            // chosen.
            srcRange.getSrcmodel().getFields().add("$metric$");
        }
        srcRange.setSrcFields(String.join(",", srcFields));
        MDModel epbsModel = srcRange.getSrcmodel().getMdModel();
        setMdModelBus((String) changeAppOper().p3, epbsModel);

        // When validation fails, a tip is shown and the form stays open with nothing returned.
        if (!validate(srcRange)) {
            return;
        }
        DynamicObject srcmodel = (DynamicObject) this.getModel().getValue("srcmodel");
        // Prefers the chosen model's number. Without one it falls back to the show number of the
        // MD model, or leaves the number null.
        String number = null != srcmodel ? srcmodel.getString("number") : (null != epbsModel ? epbsModel.getShowNumber() : null);
        srcRange.setNumber(number);
        DIMemberMapHelper.get().buildSrcRangeText(srcRange);
        getModel().setDataChanged(false);
        getView().returnDataToParent(srcRange);
        getView().close();
    }

    @Override
    public void initFields(Object datamodelDyn) {

        initFields(datamodelDyn, "srcfield", "srcmodeltype");
    }

    @Override
    public List<FieldInfo> getModelFields(String modeltype, long modelid, String modelbasetype, MDModel epbsModel) {
        List<FieldInfo> fieldInfos = DIMemberMapHelper.get().getDataModelFieldsNotNull(modeltype, modelid, modelbasetype, epbsModel);
        // 将分录的Key集合保存到缓存中
        if (!fieldInfos.isEmpty() && DataModelServiceHelper.get().isEntityModel(modelid)) {
            Iterator<FieldInfo> iterator = fieldInfos.iterator();
            Set<String> entryKeys = new HashSet<>(16);
            while (iterator.hasNext()) {
                FieldInfo fieldInfo = iterator.next();
                // 单据体、分录
                String type = fieldInfo.getType();
                if ("ENTRIES".equals(type)) {
                    entryKeys.add(fieldInfo.getNumber());
                }
            }
            getPageCache().put("ENTITY_ENTRYKEYS", SerializationUtils.toJsonString(entryKeys));
        }
        return fieldInfos;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String modeltype = (String) this.getModel().getValue("srcmodeltype");
        beforeF7SelectModel(event, modeltype, "srcmodel");
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    /**
     * Runs three checks in order and stops at the first failure: the joined field string is capped
     * at 500 characters, the range's unique key must not be among the "uniquekey" values passed by
     * the caller, and an entity model may use fields from at most one entry.
     */
    protected boolean validate(SrcRange srcRange) {
        // 验证维度（字段）字符串长度
        if (srcRange.getSrcFields().length() > 500) {
            this.getView().showTipNotification(ResManager.loadKDString("维度（字段）超长，请减少字段个数。", "DISrcRangeEditPlugin_1", "epm-epml-formplugin", new Object[0]));
            return false;
        }

        // 验证来源范围的唯一性
        JSONArray uniqueKey = (JSONArray) this.getView().getFormShowParameter().getCustomParam("uniquekey");
        if (CollectionUtils.isNotEmpty(uniqueKey) && uniqueKey.contains(DIMemberMapHelper.get().getSrcRangeUniqueKey(srcRange))) {
            this.getView().showTipNotification(ResManager.loadKDString("已存在相同来源范围信息。", "DISrcRangeEditPlugin_3", "epm-epml-formplugin", new Object[0]));
            return false;
        }

        Long srcModelId = (Long) getModel().getValue("srcmodel_id");
        // 实体类数据模型：不允许多个分录的字段组合
        if (DataModelServiceHelper.get().isEntityModel(srcModelId)) {
            Set<String> entryKeys = (Set<String>) SerializationUtils.fromJsonString(getPageCache().get("ENTITY_ENTRYKEYS"), Set.class);
            List<String> srcfield = srcRange.getSrcfield();
            int entryCount = 0;
            for (String fieldKey : srcfield) {
                String[] fieldArr = fieldKey.split("\\.");
                // Keys of the form "entry.field" count once per entry, because remove succeeds
                // only the first time. For example, "e1.a", "e1.b", "e2.c" counts e1 once, skips
                // e1.b, then counts e2 as the second entry and fails.
                if (fieldArr.length > 1 && entryKeys.remove(fieldArr[0])) {
                    entryCount++;
                    if (entryCount > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("不支持多个分录体字段组合配置成员映射。", "DISrcRangeListPlugin_4", "epm-epml-formplugin", new Object[0]));
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
