/*
 * Provides the edit form for a check scenario. It shows one SceneInfo in header fields and six
 * field grids, and saves the form back as an epml_checkscenario record. Refresh loads a default
 * scene while the form is in ADDNEW status and the stored scene otherwise; each grid is filled by
 * buildFieldEntity under a prefix. Save validates the header, collects the balance grids always
 * and the voucher grids only for DETAIL check type, then replaces the stored record by pkId in one
 * transaction. Reference buttons and the enable task report back through closedCallBack, routed by
 * action id, and every step shares the pkId that getPkId creates on first use and keeps in the
 * form parameters.
 */
package kd.epm.epdm.formplugin.check.scene;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.utils.PlatUtil;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckBillnoStatusEnum;
import kd.epm.epdm.common.check.enums.CheckTypeEnum;
import kd.epm.epdm.common.check.enums.FieldCategoryEnum;
import kd.epm.epdm.common.check.util.CheckCommonUtil;
import kd.epm.epdm.common.enums.DataModelPresetLabelEnum;
import kd.epm.epdm.formplugin.check.servicehelper.CheckRealTimeJobServiceHelper;

public class CheckScenarioEditPlugin extends AbstractBaseListPlugin
{
    /**
     * Property key of the account-object F7 field, used when registering listeners, filtering the
     * F7, loading and saving.
     */
    private static final String ACCOUNTOBJECT = "accountobject";

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        // Both F7 fields are registered here so that beforeF7Select can add filters for them.
        addF7SelectListener(this, ACCOUNTOBJECT, "rateplan");

        // One click listener is added per field category, on the control named by that category's
        // prefix plus "ref"; click() recognises these buttons by the "_ref" suffix of their keys.
        Arrays.stream(FieldCategoryEnum.values()).forEach(fieldCategoryEnum -> {
            PlatUtil.executeIgoredExc(tx -> addClickListeners(fieldCategoryEnum.getPrefix() + "ref"));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        // New forms are filled as soon as their data is created; refresh() picks the default scene
        // because the status is still ADDNEW here.
        refresh();
    }

    /**
     * Copies a SceneInfo into the model: first the voucher and balance data model ids from the
     * route loaded by the scene's pk, then the header values and the bill status, then all six
     * field grids.
     */
    private void loadPage(SceneInfo sceneInfo)
    {
        SceneRouteBean sceneRoute = CheckSceneServiceHelper.loadSceneRoute(sceneInfo.getPkId());

        getModel().setValue("vouchermodel", sceneRoute.getVoucherModelRouteBean().getDataModelId());
        getModel().setValue("balancemodel", sceneRoute.getBalanceModelRouteBean().getDataModelId());

        getModel().setValue("number", sceneInfo.getNumber());
        getModel().setValue("name", sceneInfo.getName());
        getModel().setValue("checktype", sceneInfo.getCheckType().getType());
        getModel().setValue("periodtype", sceneInfo.getPeriodType());
        getModel().setValue("desc", sceneInfo.getDesc());

        getModel().setValue("rateplan", sceneInfo.getRateplan());
        getModel().setValue("tarmodelplan", sceneInfo.getOrgStructPlan());
        getModel().setValue("groupnum", sceneInfo.getGroupNum());
        getModel().setValue(ACCOUNTOBJECT, sceneInfo.getAccountObject());

        // The boolean enable flag is mapped to one of the two status values kept in the billstatus
        // field.
        getModel().setValue("billstatus", sceneInfo.isEnable() ? CheckBillnoStatusEnum.EABLE.getStatus() : CheckBillnoStatusEnum.UNEABLE.getStatus());

        // Each prefix must match the grid keys that fillEntry2Dyn reads at save time; voucher
        // grids take the head, line and it maps, and balance grids take the dim, mergic and it
        // maps.
        buildFieldEntity("vo_title_", sceneInfo.getVoucherModel().getHeadFieldMap());
        buildFieldEntity("vo_line_", sceneInfo.getVoucherModel().getLineFieldMap());
        buildFieldEntity("vo_it_", sceneInfo.getVoucherModel().getItFieldMap());

        buildFieldEntity("bl_title_", sceneInfo.getBalanceModel().getDimFieldMap());
        buildFieldEntity("bl_line_", sceneInfo.getBalanceModel().getMergicFieldMap());
        buildFieldEntity("bl_it_", sceneInfo.getBalanceModel().getItFieldMap());
    }

    /**
     * Clears the grid prefix + "list", creates exactly fieldMap.size() rows, and fills row i from
     * the i-th map value, so grid order follows the map's iteration order; an empty map leaves the
     * grid empty.
     */
    private void buildFieldEntity(String prefix, Map<String, Field> fieldMap)
    {
        getModel().deleteEntryData(prefix + "list");
        getModel().batchCreateNewEntryRow(prefix + "list", fieldMap.size());
        int i = 0;
        for (Field field : fieldMap.values())
        {
            getModel().setValue(prefix + "label", field.getLabel(), i);
            getModel().setValue(prefix + "field", field.getField(), i);
            getModel().setValue(prefix + "content", field.getContent(), i);
            getModel().setValue(prefix + "datatype", field.getDataType(), i);

            getModel().setValue(prefix + "remark", field.getRemark(), i);

            // Reference columns are written only when the field carries ref info, so rows without
            // it keep the default values of a new row.
            if(field.getRefFieldInfo()!=null){
                getModel().setValue(prefix + "reftype", field.getRefFieldInfo().getRefType(), i);
                getModel().setValue(prefix + "ref", field.getRefFieldInfo().getRef(), i);
                getModel().setValue(prefix + "refsymbol", field.getRefFieldInfo().getRefsymbol(), i);
                getModel().setValue(prefix + "showfields", field.getRefFieldInfo().getShowfields(), i);
                getModel().setValue(prefix + "refid", field.getRefFieldInfo().getReFid(), i);
                getModel().setValue(prefix + "reffield", field.getRefFieldInfo().getRefField(), i);
            }

            getModel().setValue(prefix + "preset", field.isPreset(), i);

            getModel().setValue(prefix + "creater", field.getCreater(), i);
            getModel().setValue(prefix + "createtime", field.getCreatetime(), i);

            // Rows loaded from stored fields keep their pk and are flagged as not new.
            getModel().setValue(prefix + "pk", field.getPkId(), i);
            getModel().setValue(prefix + "isnew", false, i);
            i++;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt)
    {
        super.itemClick(evt);

        switch (evt.getItemKey())
        {
            case "btn_save":
                // The success notice appears only when itemClickSave returns true; validation
                // failures have already shown a tip, and row errors leave as KDBizException before
                // reaching this line.
                if (itemClickSave())
                    getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CheckScenarioEditPlugin_6", "epm-epml-formplugin",  new Object[0]));
                break;
            case "btn_refresh":
                refresh();
                break;
            case "btn_enable":
            case "btn_disenable":
                // Both buttons share one handler, and the flag is true only for btn_enable.
                itemClickEnable("btn_enable".equals(evt.getItemKey()));
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        // Only the reference buttons registered in registerListener have keys ending in "_ref".
        if (key.endsWith("_ref"))
        {
            // For example, "bl_line_ref" becomes "bl_line", so the values read below come from
            // "bl_line_refid", "bl_line_reffield" and the other ref columns.
            String entry = key.replace("_ref", "");

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("epdm_dm_ref");

            formShowParameter.setCustomParam("refid", getModel().getValue(entry + "_refid"));
            formShowParameter.setCustomParam("reffield", getModel().getValue(entry + "_reffield"));
            formShowParameter.setCustomParam("reftype", getModel().getValue(entry + "_reftype"));
            formShowParameter.setCustomParam("showfields", getModel().getValue(entry + "_showfields"));
            formShowParameter.setCustomParam("refsymbol", getModel().getValue(entry + "_refsymbol"));

            // The button key itself is the callback action id, so closedCallBack can route on the
            // "_ref" suffix and rebuild the grid prefix from it.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event)
    {
        super.beforeF7Select(event);
        String name = event.getProperty().getName();

        if (Objects.equals(ACCOUNTOBJECT, name))
        {
            // The account-object picker hides the entry whose number is "root".
            event.getCustomQFilters().add(new QFilter("number", "!=", "root"));
        }
        else if (Objects.equals("rateplan", name))
        {

            // A rate plan can only be picked after a period type is chosen; the KDBizException
            // stops the F7 and shows the message, and otherwise the plans are limited to the
            // chosen period type.
            long periodtypeId = IDUtils.toLong2(getModel().getValue("periodtype_id"));
            if (IDUtils.isNull(periodtypeId))
            {
                throw new KDBizException(ResManager.loadKDString("请先选择期间类型。", "CheckScenarioEditPlugin_1", "epm-epml-formplugin", new Object[0]));
            }

            event.getCustomQFilters().add(new QFilter("periodtype", "=", periodtypeId));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
    {
        super.closedCallBack(closedCallBackEvent);
        // "enable_task_closeback" is the action id passed by itemClickEnable, and ids ending in
        // "_ref" are the button keys set in click().
        if (closedCallBackEvent.getActionId().equals("enable_task_closeback"))
        {
            doClosedCallBack_Enable(closedCallBackEvent);
        }
        else if (closedCallBackEvent.getActionId().endsWith("_ref"))
        {
            doClosedCallBack_Ref(closedCallBackEvent);
        }

    }

    /**
     * Writes the values returned by the reference form into every selected row of the grid prefix
     * + "_list", for example "vo_line" + "_list"; null return data or no selected rows leave the
     * grid unchanged.
     */
    private void doClosedCallBack_Ref(ClosedCallBackEvent closedCallBackEvent)
    {
        String prefix = closedCallBackEvent.getActionId().replace("_ref", "");
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();

        if (returnData != null)
        {
            EntryGrid entryGrid = getControl(prefix + "_list");
            int[] selectRows = entryGrid.getSelectRows();

            for (int selectRow : selectRows)
            {
                // Return-data keys map onto columns: name to ref, id to refid, field to reffield,
                // type to reftype, symbol to refsymbol, and showfields to itself.
                getModel().setValue(prefix + "_ref", returnData.get("name"), selectRow);
                getModel().setValue(prefix + "_refid", returnData.get("id"), selectRow);
                getModel().setValue(prefix + "_reffield", returnData.get("field"), selectRow);
                getModel().setValue(prefix + "_reftype", returnData.get("type"), selectRow);
                getModel().setValue(prefix + "_showfields",returnData.get("showfields"), selectRow);
                getModel().setValue(prefix + "_refsymbol",returnData.get("symbol"), selectRow);
            }
        }
    }

    private void doClosedCallBack_Enable(ClosedCallBackEvent closedCallBackEvent)
    {
        // The task result is turned into JSON by the helper, and a null result ends the callback
        // without any message.
        JSONObject data = CheckRealTimeJobServiceHelper.getTaskInfoData((Map<String, String>) closedCallBackEvent.getReturnData());
        if (data == null)
        {
            return;
        }

        String errormsg = data.getString("errormsg");
        // An empty errormsg counts as full success: the bill status is re-read from the stored
        // scene before the notice, and the page is then reloaded.
        if (StringUtils.isEmpty(errormsg))
        {
            SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(getPkId());
            if (sceneInfo != null)
            {
                getModel().setValue("billstatus", sceneInfo.isEnable() ? CheckBillnoStatusEnum.EABLE.getStatus() : CheckBillnoStatusEnum.UNEABLE.getStatus());
            }

            getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "CheckScenarioEditPlugin_2", "epm-epml-formplugin", new Object[0]));
            refresh();
        }
        else
        {
            // Failure counts are derived from the totals; for example, count 5 and successCount 3
            // report 3 succeeded and 2 failed, together with the error text.
            int count = data.getInteger("count");
            int successCount = data.getInteger("successCount");
            getView().showTipNotification(String.format(ResManager.loadKDString("成功%1$s条，失败%2$s条，失败原因：%3$s。", "CheckScenarioEditPlugin_3", "epm-epml-formplugin", new Object[0]), successCount, count - successCount, errormsg));
        }
    }

    private void refresh()
    {
        // Reloading replaces every field and grid with the default or stored scene, so unsaved
        // edits on the form are lost.
        loadPage(isAddNewStatus() ? CheckSceneServiceHelper.buildDefaultSceneInfo() : CheckSceneServiceHelper.loadSceneInfo(getPkId().longValue()));
    }

    /**
     * Returns false after showing a tip when the number is malformed or already used. Permission
     * failures and row errors from fillEntry2Dyn are not caught here and propagate to the caller.
     * Otherwise it rebuilds the whole scene object from the form and returns true.
     */
    private boolean itemClickSave()
    {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        CheckCommonUtil.checkPermission(status, AppUtils.getAppPkId(getView()), "epml_checkscenario");

        DynamicObject sceneDyn = BusinessDataServiceHelper.newDynamicObject("epml_checkscenario");

        String number = (String) getModel().getValue("number");
        if (!CheckCommonUtil.checkNumber(number))
        {
            getView().showTipNotification(ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "CheckScenarioEditPlugin_4", "epm-epml-formplugin", new Object[0]));
            return false;
        }

        // Records with this form's own pkId are excluded, so saving again with an unchanged number
        // does not count as a duplicate.
        QFBuilder qfBuilder = new QFBuilder("id", "!=", getPkId());
        qfBuilder.add("number", "=", number);
        if (QueryServiceHelper.exists("epml_checkscenario", qfBuilder.toArray()))
        {
            getView().showTipNotification(ResManager.loadKDString("编码已存在，请修改后重试。", "CheckScenarioEditPlugin_5", "epm-epml-formplugin", new Object[0]));
            return false;
        }

        sceneDyn.set("id", getPkId());
        sceneDyn.set("number", number);
        sceneDyn.set("name", getModel().getValue("name"));
        sceneDyn.set("checktype", getModel().getValue("checktype"));
        sceneDyn.set("periodtype", getModel().getValue("periodtype_id"));
        sceneDyn.set("tarmodelplan", getModel().getValue("tarmodelplan_id"));
        sceneDyn.set(ACCOUNTOBJECT, getModel().getValue("accountobject_id"));
        sceneDyn.set("rateplan", getModel().getValue("rateplan_id"));
        // Every save stores the disabled status; enabling happens only through the task created in
        // itemClickEnable.
        sceneDyn.set("billstatus", CheckBillnoStatusEnum.UNEABLE.getStatus());
        sceneDyn.set("groupnum", getModel().getValue("groupnum"));

        // These default to the current user and time, and are replaced by the stored creator
        // values when a record with this pkId already exists.
        sceneDyn.set("creator", RequestContext.getOrCreate().getCurrUserId());
        sceneDyn.set("createtime", new Date());

        try
        {
            DynamicObject sceneInfoObj = BusinessDataServiceHelper.loadSingle(getPkId(), "epml_checkscenario");
            if (IDUtils.isNotNull(sceneInfoObj.getLong("creator.id")))
            {
                sceneDyn.set("creator", sceneInfoObj.get("creator.id"));
                sceneDyn.set("createtime", sceneInfoObj.get("createtime"));
            }
        }
        catch (Throwable e)
        {
            // no stored record yet: keep the current user as creator
        }

        // The modifier and modify time are always the current user and time of this save.
        sceneDyn.set("modifier", RequestContext.getOrCreate().getCurrUserId());
        sceneDyn.set("modifytime", new Date());

        // All three balance grids share one map keyed by field name, so a name repeated across
        // them fails as a duplicate. The voucher grids use their own map, so the same name may
        // appear once among the voucher grids and once among the balance grids.
        Map<String, DynamicObject> blFieldSet = new HashMap<>(16);
        fillEntry2Dyn(sceneDyn, "bl_title_", blFieldSet);
        fillEntry2Dyn(sceneDyn, "bl_line_", blFieldSet);
        fillEntry2Dyn(sceneDyn, "bl_it_", blFieldSet);

        // Voucher grids are saved only for DETAIL check type; a BALANCE scene stores only its
        // balance fields.
        if (getCheckType() == CheckTypeEnum.DETAIL)
        {
            Map<String, DynamicObject> voFieldSet = new HashMap<>(16);
            fillEntry2Dyn(sceneDyn, "vo_title_", voFieldSet);
            // Each voucher grid is synced right after it is filled, and only against the balance
            // rows collected above.
            syncMasterDimField(sceneDyn, "vo_title_", blFieldSet);
            fillEntry2Dyn(sceneDyn, "vo_line_", voFieldSet);
            syncMasterDimField(sceneDyn, "vo_line_", blFieldSet);
            fillEntry2Dyn(sceneDyn, "vo_it_", voFieldSet);
            syncMasterDimField(sceneDyn, "vo_it_", blFieldSet);

        }

        // The old record with this pkId is deleted and the rebuilt one is saved within a single
        // PlatUtil.executeWithTX call, so the stored field rows become exactly the rows built
        // above.
        PlatUtil.executeWithTX(tx -> {
            DeleteServiceHelper.delete("epml_checkscenario", new QFBuilder("id", "=", getPkId()).toArray());
            SaveServiceHelper.save(new DynamicObject[]{sceneDyn});
        });

        // After the first save the form switches to EDIT, so later refreshes load the stored
        // record instead of a default scene.
        if (isAddNewStatus())
        {
            getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
            getView().cacheFormShowParameter();
        }

        // The cached scene is dropped before refresh() so that loadSceneInfo reads what was just
        // saved.
        CheckSceneServiceHelper.clearSceneInfoCache(getPkId());
        refresh();
        return true;
    }

    /**
     * Handles voucher rows for the entity field, the period field, or any row labelled as DIM. A
     * non-preset row with no balance row of the same name is added as a DIMENSION field. Otherwise
     * the row's reference columns are copied onto the matching balance row, so for matching names
     * the voucher grid's settings win. Preset rows with no balance match are skipped.
     */
    private void syncMasterDimField(DynamicObject sceneDyn, String prefix, Map<String, DynamicObject> blFieldSet)
    {
        DynamicObjectCollection fields = sceneDyn.getDynamicObjectCollection("fields");
        DynamicObjectCollection entryCollection = getModel().getDataEntity(true).getDynamicObjectCollection(prefix + "list");
        int row = 0;
        for (DynamicObject entryRow : entryCollection)
        {
            String fieldName = entryRow.getString(prefix + "field");
            String label = entryRow.getString(prefix + "label");
            boolean isPreset = entryRow.getBoolean(prefix + "preset");

            if (BaseDataFieldEnum.VOUCHER_FIELD_FENTITY.getField().equals(fieldName)
                    || BaseDataFieldEnum.VOUCHER_FIELD_FPERIOD.getField().equals(fieldName)
                    || DataModelPresetLabelEnum.DIM.getValue().equals(label))
            {
                DynamicObject blRow = blFieldSet.get(fieldName);
                if (!isPreset && blRow == null)
                {
                    DynamicObject fieldDyna = fields.addNew();
                    fieldDyna.set("fieldtype", FieldCategoryEnum.DIMENSION.getCategory());
                    fieldDyna.set("field", fieldName);
                    fieldDyna.set("label", label);
                    fieldDyna.set("content", entryRow.getString(prefix + "content"));
                    fieldDyna.set("datatype", entryRow.getString(prefix + "datatype"));
                    fieldDyna.set("preset", "0");
                    fieldDyna.set("entrycreator", entryRow.get(prefix + "creater.id"));
                    fieldDyna.set("entrycreatetime", entryRow.get(prefix + "createtime"));
                    fieldDyna.set("remark", entryRow.get(prefix + "remark"));

                    fieldDyna.set("ref", entryRow.get(prefix + "ref"));
                    fieldDyna.set("refid", entryRow.get(prefix + "refid"));
                    fieldDyna.set("reffield", entryRow.get(prefix + "reffield"));
                    fieldDyna.set("reftype", entryRow.get(prefix + "reftype"));
                    fieldDyna.set("showfields", entryRow.get(prefix + "showfields"));
                    fieldDyna.set("refsymbol", entryRow.get(prefix + "refsymbol"));

                    // The counter counts only added rows and restarts at 0 on each call; for
                    // example, two rows added from vo_title_ get dseq 1000 and 1001, and the first
                    // one from vo_line_ gets 1000 again.
                    fieldDyna.set("dseq", 1000 + row);
                    row++;
                }
                else
                {
                    if (blRow != null)
                    {
                        blRow.set("ref", entryRow.get(prefix + "ref"));
                        blRow.set("refid", entryRow.get(prefix + "refid"));
                        blRow.set("reffield", entryRow.get(prefix + "reffield"));
                        blRow.set("reftype", entryRow.get(prefix + "reftype"));
                        blRow.set("showfields", entryRow.get(prefix + "showfields"));
                        blRow.set("refsymbol", entryRow.get(prefix + "refsymbol"));
                    }
                }
            }
        }
    }

    /**
     * Maps the prefix to its field category (an unknown prefix throws) and appends one field row
     * per grid row to sceneDyn. A row must pass validation before its values are set; any failure
     * throws KDBizException and aborts the whole save. Row numbers in messages are 1-based, so
     * grid index 2 is reported as row 3.
     */
    private void fillEntry2Dyn(DynamicObject sceneDyn, String voTitle, Map<String, DynamicObject> entryKeys)
    {
        FieldCategoryEnum fieldCategory = FieldCategoryEnum.getByPrefix(voTitle);
        if (fieldCategory == null)
        {
            throw new KDBizException(ResManager.loadKDString("无效的字段类型，请检查配置。", "CheckScenarioEditPlugin_7", "epm-epml-formplugin", new Object[0]));
        }

        DynamicObjectCollection fields = sceneDyn.getDynamicObjectCollection("fields");
        DynamicObjectCollection entryCollection = getModel().getDataEntity(true).getDynamicObjectCollection(voTitle + "list");
        int row = 0;
        for (DynamicObject entryRow : entryCollection)
        {
            DynamicObject fieldDyna = fields.addNew();
            String fieldName = entryRow.getString(voTitle + "field");
            String label = entryRow.getString(voTitle + "label");
            ILocaleString content = entryRow.getLocaleString(voTitle + "content");
            String datatype = entryRow.getString(voTitle + "datatype");

            // Content is a locale string and counts as filled only if at least one of its language
            // values is non-empty.
            if (StringUtils.isEmpty(fieldName) || StringUtils.isEmpty(label)
                    || content == null || content.isEmpty() || content.values().stream().allMatch(StringUtils::isEmpty)
                    || StringUtils.isEmpty(datatype))
            {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行请填写完整的标签、字段名、字段描述、数据类型。", "CheckScenarioEditPlugin_8", "epm-epml-formplugin", new Object[0]), row + 1));
            }

            // The map is shared by the caller across grids, so a duplicate is found across every
            // grid that uses the same map, not just within this one.
            if (entryKeys.containsKey(fieldName))
            {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行字段重复添加，请检查后移除。", "CheckScenarioEditPlugin_9", "epm-epml-formplugin", new Object[0]), row + 1));
            }

            boolean isPreset = entryRow.getBoolean(voTitle + "preset");
            // Field names starting with "s_" are allowed only on preset rows.
            if(!isPreset && fieldName.startsWith("s_")){
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行字段非预制字段不能以s_开头，请检查后移除。", "CheckScenarioEditPlugin_10", "epm-epml-formplugin", new Object[0]), row + 1));
            }

            fieldDyna.set("fieldtype", fieldCategory.getCategory());
            fieldDyna.set("field", fieldName);
            fieldDyna.set("label", label);
            fieldDyna.set("content", content);
            fieldDyna.set("datatype", datatype);
            fieldDyna.set("preset", isPreset ? "1" : "0");
            fieldDyna.set("entrycreator", entryRow.get(voTitle + "creater.id"));
            fieldDyna.set("entrycreatetime", entryRow.get(voTitle + "createtime"));
            fieldDyna.set("remark", entryRow.get(voTitle + "remark"));
            fieldDyna.set("ref", entryRow.get(voTitle + "ref"));
            fieldDyna.set("refid", entryRow.get(voTitle + "refid"));
            fieldDyna.set("reffield", entryRow.get(voTitle + "reffield"));
            fieldDyna.set("reftype", entryRow.get(voTitle + "reftype"));
            fieldDyna.set("showfields", entryRow.get(voTitle + "showfields"));
            fieldDyna.set("refsymbol", entryRow.get(voTitle + "refsymbol"));
            // dseq is the row's 0-based position within its own grid, and the row is recorded in
            // the shared map for the duplicate checks and syncMasterDimField.
            fieldDyna.set("dseq", row);
            entryKeys.put(fieldName, fieldDyna);
            row++;
        }
    }

    /**
     * Disabling acts on the stored record as it is. The task covers only this scene's pkId, and
     * its result returns through closedCallBack under the "enable_task_closeback" action id.
     */
    private void itemClickEnable(boolean isEnable)
    {
        // Only enabling saves first, so the task works on the current form contents. A failed save
        // (an exception or a false result) stops before the task is created.
        if (isEnable)
        {
            if (!itemClickSave())
                return;
        }

        // 启用禁用任务
        CheckRealTimeJobServiceHelper.createEnableTask(this, isEnable, Collections.singletonList(getPkId()), "enable_task_closeback");
    }

    /**
     * Any checktype value other than DETAIL's type, including null, counts as BALANCE.
     */
    public CheckTypeEnum getCheckType()
    {
        return CheckTypeEnum.DETAIL.getType().equals(getModel().getValue("checktype")) ? CheckTypeEnum.DETAIL : CheckTypeEnum.BALANCE;
    }

    /**
     * Reads pkId from the form's custom parameters. If it is missing, a new global id is
     * generated, stored and cached, so every later call on the same form returns the same id; for
     * a new scene, the first save therefore deletes and saves under one stable id.
     */
    public Long getPkId()
    {
        Long pkId = IDUtils.toLong2(this.getFormCustomParam("pkId"));
        if (IDUtils.isNull(pkId))
        {
            pkId = GlobalIdUtil.genGlobalLongId();
            getView().getFormShowParameter().setCustomParam("pkId", pkId);
            getView().cacheFormShowParameter();
        }

        return pkId;
    }

    /**
     * True only while the form status is ADDNEW; itemClickSave switches it to EDIT after the first
     * successful save.
     */
    public boolean isAddNewStatus()
    {
        return OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus());
    }

}
