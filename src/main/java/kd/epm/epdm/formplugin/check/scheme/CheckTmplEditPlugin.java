/*
 * Edits one record of the epml_checktmpl entity. The header holds a catalog, a scenario, a check
 * type and an enabled status. A grid of detail rows each has an amount field and account text, and
 * each row owns sub-rows that reference the chosen accounts. Loading a record fills the dimension,
 * entity and date drop-downs from the scenario's balance and voucher models, sets the amount
 * options by check type, and rebuilds each row's account text from its sub-rows. Clicking the
 * account text opens an account picker whose callback replaces the selected row's sub-rows. Saving
 * validates and persists the whole record, while enable and disable write only the status fields
 * of the stored record.
 */
package kd.epm.epdm.formplugin.check.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.check.AccountTypeEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.servicehelper.CheckCreateColumnHelper;
import kd.epm.epdm.business.check.servicehelper.CheckRecordHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckTmplTypeEnum;
import kd.epm.epdm.common.check.util.CheckCommonUtil;
import kd.epm.epdm.common.enums.DataModelPresetLabelEnum;

/**
 * 对账方案编辑
 */
public class CheckTmplEditPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {
    /**
     * Scenario property key. getSceneInfo reads its "_id" form, and the catalog picker filters on
     * the same key.
     */
    private static final String ctr_checkscenario = "checkscenario";
    private static final String ctl_entryentity = "entryentity";
    /**
     * Sub-entry under each detail row; every sub-row links one account through "entryaccount".
     */
    private static final String ctl_entryentitysub = "subentryentity";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // Wires up the toolbar buttons handled in itemClick, the account text cell that opens the
        // picker in click, and the catalog lookup that beforeF7Select restricts.
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("accounttext");
        EpbsControlUtils.addF7SelectListener(
                this.getView(),
                this,
                "catalog"
        );
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Only new records are seeded with the catalog and scenario that the opening view passed
        // as custom parameters; existing records keep their stored values.
        if (OperationStatus.ADDNEW == status) {
            this.getModel().setValue("catalog", IDUtils.toLong2(getFormCustomParam("catalogId")));
            this.getModel().setValue(ctr_checkscenario, IDUtils.toLong2(getFormCustomParam("checkscenario")));
        }
        setBtnEnable();
    }

    /**
     * A status of true means enabled, so enable and save are greyed out and only disable is
     * available; the casts expect status to hold a non-null Boolean.
     */
    private void setBtnEnable() {
        getView().setEnable(!((boolean) getModel().getValue("status")), "btn_enable", "btn_save");
        getView().setEnable((boolean) getModel().getValue("status"), "btn_disable");

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The own-entity and counter-entity drop-downs are locked on every bind. changeScenario
        // still fills their options so stored keys display with captions.
        getView().setEnable(false, "myentity", "opentity");
        changeScenario();
        initAccountShowText();
        // Passing false rebuilds only the amount options and leaves the stored per-row amount
        // values untouched.
        changeCheckType(false);
        setBtnEnable();
        // The setValue calls above mark the model dirty; clearing the flag stops updateStatus from
        // demanding a save right after the form opens.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entityName = e.getEntryProp().getName();
        CheckTmplTypeEnum checktype = CheckTmplTypeEnum.getByCode((String) getModel().getValue("checktype"));
        // New rows under the cash type get the summary-local amount by default; the row index is
        // size minus one, so this targets the last row of the grid.
        if (ctl_entryentity.equals(entityName) && checktype == CheckTmplTypeEnum.cash) {
            this.getModel().setValue("amountfield",
                    BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField(),
                    this.getModel().getEntryEntity(ctl_entryentity).size() - 1
            );
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (ctr_checkscenario.equals(name)) {
            // The dimension options belong to the scenario, so a value picked under the old
            // scenario is cleared before the options are rebuilt.
            this.getModel().setValue("checkdims", null);
            changeScenario();
        } else if ("checktype".equals(name)) {
            changeCheckType(true);
        }
    }

    /**
     * The intr type offers debit-local and credit-local amounts, and any other result offers
     * summary-local only. When the call comes from a user change, every row's amount is reset:
     * cash rows get summary-local and other rows get null. For example, switching three rows from
     * cash to intr leaves all three blank, and doSave then rejects them until one is chosen.
     */
    private void changeCheckType(boolean prportyChanged) {
        ComboEdit amountfield = this.getControl("amountfield");
        List<ComboItem> items = new ArrayList<>(10);
        CheckTmplTypeEnum checktype = CheckTmplTypeEnum.getByCode((String) getModel().getValue("checktype"));

        if (checktype == CheckTmplTypeEnum.intr) {
            items.add(new ComboItem(new LocaleString(BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getContent().loadKDString()),
                    BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField()
            ));
            items.add(new ComboItem(new LocaleString(BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getContent().loadKDString()),
                    BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField()
            ));
        } else {
            items.add(new ComboItem(new LocaleString(BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getContent().loadKDString()),
                    BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField()
            ));
        }
        amountfield.setComboItems(items);
        if (prportyChanged) {
            for (int i = 0; i < getModel().getEntryEntity(ctl_entryentity).size(); i++) {
                this.getModel().setValue("amountfield",
                        checktype == CheckTmplTypeEnum.cash ?
                                BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField() :
                                null,
                        i
                );
            }
        }
    }

    private void changeScenario() {
        // Passing false means a missing or deleted scenario leaves every option list unchanged and
        // shows no message.
        SceneInfo sceneInfo = getSceneInfo(false);
        if (sceneInfo != null) {
            ComboEdit checkdims = this.getControl("checkdims");
            List<ComboItem> items = new ArrayList<>(10);
            sceneInfo.getBalanceModel().getDimFieldMap().forEach((k, v) -> {
                // Dimension choices are the balance model's fields labelled DIM, minus the keys
                // listed in excludeDimKeys; the combo value is the field key.
                if (!CheckCreateColumnHelper.excludeDimKeys.contains(k)) {
                    if (v.getLabel().equals(DataModelPresetLabelEnum.DIM.getValue()))
                        items.add(new ComboItem(new LocaleString(v.getContent().getLocaleValue()), k));
                }
            });
            checkdims.setComboItems(items);
            getView().updateView("checkdims");

            ComboEdit myentity = this.getControl("myentity");
            List<ComboItem> items2 = new ArrayList<>(10);
            sceneInfo.getBalanceModel().getDimFieldMap().forEach((k, v) -> {
                // Because && binds tighter than ||, "fentity" and "flcp" are offered even if
                // excluded or not labelled DIM, while other keys need both tests. For example, an
                // excluded "fentity" still appears.
                if (!CheckCreateColumnHelper.excludeDimKeys.contains(k)
                        && v.getLabel().equals(DataModelPresetLabelEnum.DIM.getValue())
                        || "fentity".equals(k) || "flcp".equals(k)) {
                    items2.add(new ComboItem(new LocaleString(v.getContent().getLocaleValue()), k));
                }
            });
            myentity.setComboItems(items2);
            getView().updateView("myentity");

            ComboEdit opentity = this.getControl("opentity");
            List<ComboItem> items3 = new ArrayList<>(10);
            sceneInfo.getBalanceModel().getDimFieldMap().forEach((k, v) -> {
                if (!CheckCreateColumnHelper.excludeDimKeys.contains(k)
                        && v.getLabel().equals(DataModelPresetLabelEnum.DIM.getValue())
                        || "fentity".equals(k) || "flcp".equals(k)) {
                    items3.add(new ComboItem(new LocaleString(v.getContent().getLocaleValue()), k));
                }
            });
            opentity.setComboItems(items3);
            getView().updateView("opentity");

            ComboEdit bizdate = this.getControl("bizdate");

            List<ComboItem> items4 = new ArrayList<>(10);
            // Business-date choices are the voucher model's header fields whose data type equals
            // the DATETIME number.
            sceneInfo.getVoucherModel().getHeadFieldMap().forEach((k, v) -> {
                if (DbFieldDateTypeEnum.DATETIME.getNumber().equals(v.getDataType()))
                    items4.add(new ComboItem(new LocaleString(v.getContent().getLocaleValue()), k));
            });
            bizdate.setComboItems(items4);
            getView().updateView("bizdate");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_save".equals(itemKey)) {
            doSave();
        } else if ("btn_enable".equals(itemKey)) {
            updateStatus(true);
        } else if ("btn_disable".equals(itemKey)) {
            updateStatus(false);
        }
    }

    /**
     * True enables and false disables. Enabling is refused while edits are unsaved or before the
     * record exists in epml_checktmpl; disabling has neither check. The loaded object carries only
     * id, status, modifier and modifytime.
     */
    private void updateStatus(boolean b) {
        DynamicObject data = this.getModel().getDataEntity(true);
        if (b && (this.getModel().getDataChanged() || !QueryServiceHelper.exists("epml_checktmpl", data.getLong("id")))) {
            getView().showTipNotification(String.format(
                    ResManager.loadKDString("请先保存后再设置状态。", "CheckTmplEditPlugin_1", "epm-epml-formplugin", new Object[0]))
            );
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(data.getLong("id")
                , "epml_checktmpl", "id,status,modifier,modifytime");
        dynamicObject.set("status", b);
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("modifytime", TimeServiceHelper.now());
        // The model status is updated too, so setBtnEnable below reflects the new state. The dirty
        // flag this raises is cleared afterwards.
        getModel().setValue("status", b);
        SaveServiceHelper.update(dynamicObject);
        // The log records ENABLE or DISABLE and reuses the save-success message built from the
        // record number.
        OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum()
                , this.getView().getEntityId()
                , b ? OperationTypeEnum.ENABLE : OperationTypeEnum.DISABLE
                , OperationMsgUtil.getSaveSucTipWithNumber(data.getString("number")));

        getView().showSuccessNotification(String.format(
                ResManager.loadKDString("操作成功。", "CheckTmplEditPlugin_2", "epm-epml-formplugin", new Object[0]))
        );
        this.getModel().setDataChanged(false);
        setBtnEnable();

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        if ("accounttext".equals(clickKey)) {
            // Passing true shows the "select a scenario first" tip when none is usable, and no
            // picker opens.
            SceneInfo sceneInfo = getSceneInfo(true);
            if (sceneInfo != null) {
                List<AccountTypeEnum> checktype = CheckRecordHelper.getAccountTypes(CheckTmplTypeEnum.getByCode((String) this.getModel().getValue("checktype")));
                // Only accounts whose accounttype code belongs to the types mapped from the
                // current check type are offered.
                QFilter qFilter = new QFilter("accounttype", "in",
                        checktype.stream().map(AccountTypeEnum::getCode).collect(Collectors.toSet())
                );
                // The current row's account ids are passed as the preselection, and the result
                // comes back to closedCallBack under "account_close".
                CheckRecordHelper.showAccountF7(sceneInfo, qFilter, getSelectIds(), true, new CloseCallBack(this, "account_close"), this.getView());
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("account_close".equals(event.getActionId())) {
            Object returnData = event.getReturnData();
            if (returnData != null) {
                StringBuilder sb = new StringBuilder();
                EntryGrid entryentity = (EntryGrid) getControl("entryentity");
                // A grid row must be selected; the first selected index is used, the same row
                // whose ids getSelectIds passed to the picker.
                int selRowIndex = entryentity.getSelectRows()[0];
                DynamicObjectCollection entities = this.getModel().getEntryEntity(ctl_entryentity);
                DynamicObject entry = entities.get(selRowIndex);
                DynamicObjectCollection details = entry.getDynamicObjectCollection(ctl_entryentitysub);
                // Clearing first makes the new selection replace the old sub-rows instead of
                // adding to them; seq restarts at 0.
                details.clear();
                int seq = 0;
                // The picker may return a selected-row collection or a list of maps with id, name
                // and number keys, and both branches build the same sub-rows and text.
                if (returnData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
                    for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
                        // Each pick adds "name(number)," so picks "Cash"/1001 and "Bank"/1002 give
                        // "Cash(1001),Bank(1002),", and the trailing comma is cut below.
                        sb.append(String.format("%s(%s)", listSelectedRow.getName(), listSelectedRow.getNumber())).append(",");
                        DynamicObject dynamicObject = details.addNew();
                        dynamicObject.set("seq", seq++);
                        // A new epml_account object with only its id set serves as the reference;
                        // the display text uses the names from the picker, not this object.
                        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("epml_account");
                        data.set("id", listSelectedRow.getPrimaryKeyValue());
                        dynamicObject.set("entryaccount", data);
                    }
                } else {
                    List<Map<String, Object>> result = (List)event.getReturnData();
                    for (Map<String, Object> accountMap : result) {
                        sb.append(String.format("%s(%s)", accountMap.get("name"), accountMap.get("number"))).append(",");
                        DynamicObject dynamicObject = details.addNew();
                        dynamicObject.set("seq", seq++);
                        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("epml_account");
                        data.set("id", accountMap.get("id"));
                        dynamicObject.set("entryaccount", data);
                    }
                }
                // With an empty selection the sub-rows are cleared and the displayed account text
                // is cleared as well.
                if (sb.length() > 0) {
                    // Drops the single trailing comma appended after the last account.
                    String sbStr = sb.substring(0, sb.length() - 1);
                    this.getModel().setValue("accounttext", sbStr, selRowIndex);
                } else {
                    this.getModel().setValue("accounttext", "", selRowIndex);
                }
            }
        }
    }

    /**
     * Returns the entryaccount ids of the first selected row's sub-rows, used as the picker's
     * preselection; the raw cast turns the List<Long> into List<Object>.
     */
    private List<Object> getSelectIds() {
        EntryGrid entryentity = (EntryGrid) getControl("entryentity");
        int selRowIndex = entryentity.getSelectRows()[0];
        DynamicObjectCollection entities = this.getModel().getEntryEntity(ctl_entryentity);
        DynamicObject entry = entities.get(selRowIndex);

        DynamicObjectCollection details = entry.getDynamicObjectCollection(ctl_entryentitysub);
        return (List) details.stream().map(e -> e.getLong("entryaccount.id")).collect(Collectors.toList());
    }


    /**
     * Account text is rebuilt from the sub-rows after binding. Rows without sub-rows keep their
     * value, sub-rows with a null account are skipped, and a row whose accounts are all null gets
     * an empty string.
     */
    private void initAccountShowText() {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ctl_entryentity);
        for (int indxe = 0; indxe < entryentity.size(); indxe++) {
            DynamicObjectCollection subs = entryentity.get(indxe).getDynamicObjectCollection(ctl_entryentitysub);
            if (!subs.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                subs.forEach(d -> {
                    if (d.get("entryaccount") != null)
                        sb.append(String.format("%s(%s)", d.getString("entryaccount.name"), d.getString("entryaccount.number"))).append(",");
                });
                String sbStr = "";
                if (sb.length() > 0) {
                    sbStr = sb.substring(0, sb.length() - 1);
                }
                this.getModel().setValue("accounttext", sbStr, indxe);
            }
        }
    }


    /**
     * Reads the scenario id through "checkscenario_id". An id of 0, or one no longer present in
     * epml_checktmpl's scenario table, counts as "not chosen" and yields null.
     */
    private SceneInfo getSceneInfo(boolean isShowMsg) {
        Long checkScenarioId = IDUtils.toLong2(getModel().getValue(ctr_checkscenario + "_id"));
        if (checkScenarioId != 0 && QueryServiceHelper.exists("epml_checkscenario", checkScenarioId)) {
            return CheckSceneServiceHelper.loadSceneInfo(checkScenarioId);
        } else {
            if (isShowMsg) {
                getView().showTipNotification(ResManager.loadKDString("请先选择对账情景。", "CheckTmplEditPlugin_3", "epm-epml-formplugin", new Object[0]));
            }
            return null;
        }
    }

    /**
     * Runs the permission check, then validations in order, each stopping the save at its first
     * failure with a tip. It then persists the record, locks the scenario, writes an operation log
     * and invalidates cached entries.
     */
    private void doSave() {
        CheckCommonUtil.checkPermission(this.getView().getFormShowParameter().getStatus(),
                AppUtils.getAppPkId(this.getView()), "epml_checktmpl");
        DynamicObject data = this.getModel().getDataEntity(true);
        String number = data.getString("number");

        // A true result from validityNumber is treated as an invalid number, per the tip shown.
        if (D.validityNumber(data.getString("number"))) {
            getView().showTipNotification(String.format(
                    ResManager.loadKDString("编码%s包含非法字符，只能由字母数字和下划线组成。", "CheckTmplEditPlugin_4", "epm-epml-formplugin", new Object[0]), data.getString("number")));
            return;
        }
        // Uniqueness is checked against every epml_checktmpl number except this record's own id;
        // the filter has no catalog condition.
        if (QueryServiceHelper.exists("epml_checktmpl", new QFilter("number", "=", data.getString("number"))
                .and("id", "!=", data.getLong("id")).toArray())) {
            getView().showTipNotification(String.format(
                ResManager.loadKDString("当前分类下对账方案编码%s已存在，请重新输入。", "CheckTmplEditPlugin_5", "epm-epml-formplugin", new Object[0]), data.getString("number")));
            return;
        }

        // Objects.equals also matches when both are null, so a record with neither entity chosen
        // is stopped here too.
        if (Objects.equals(data.getString("myentity"), data.getString("opentity"))) {
            getView().showTipNotification(String.format(ResManager.loadKDString("组织和往来方不能相同。", "CheckTmplEditPlugin_6", "epm-epml-formplugin", new Object[0]), data.getString("number")));
            return;
        }

        if (this.getModel().getValue("catalog") == null){
            getView().showTipNotification(ResManager.loadKDString("分类为必填项。", "CheckElimPlanEditPlugin_5", "epm-epml-formplugin", new Object[0]));
            return;
        }
        // At least one detail row is required.
        DynamicObjectCollection details = data.getDynamicObjectCollection(ctl_entryentity);
        if (details.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先填写对账明细。", "CheckTmplEditPlugin_7", "epm-epml-formplugin", new Object[0]));
            return;
        }

        // Row counter is 1-based for the messages; with a blank account on the second row, the tip
        // reports row 2.
        int row = 1;
        for (DynamicObject detail : details) {
            if (StringUtils.isBlank(detail.getString("accounttext"))) {
                getView().showTipNotification(ResManager.loadKDString("第%s行科目不能为空。", "CheckTmplEditPlugin_8", "epm-epml-formplugin", new Object[]{row}));
                return;
            }

            if (StringUtils.isBlank(detail.getString("amountfield"))) {
                getView().showTipNotification(ResManager.loadKDString("第%s行对账金额不能为空。", "CheckTmplEditPlugin_9", "epm-epml-formplugin", new Object[]{row}));
                return;
            }
            row++;
        }
        // The whole data entity is saved, including detail rows and their account sub-rows.
        SaveServiceHelper.save(new DynamicObject[]{data});
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CheckTmplEditPlugin_10", "epm-epml-formplugin", new Object[0]));
        // Once saved, the scenario is locked, because the dimension, entity and date options and
        // the stored choices depend on it.
        this.getView().setEnable(false, ctr_checkscenario);
        // The log type follows the form's open status, so every save in a form opened as new logs
        // ADD and every save in an edit form logs UPDATE.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), getView().getEntityId(), OperationTypeEnum.ADD, OperationMsgUtil.getSaveSucTipWithNumber(number));
        } else {
            OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), getView().getEntityId(), OperationTypeEnum.UPDATE, OperationMsgUtil.getSaveSucTipWithNumber(number));
        }
        // Cached entries whose keys start with "getCheckTmpl." are dropped so later reads reload
        // the saved record.
        GlobalCacheServiceHelper.getTemporaryCache().invalidateStartsWithKey("getCheckTmpl.");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        // Only catalog lookups are filtered, so the offered catalogs match the chosen scenario.
        if ("catalog".equals(name)) {
            SceneInfo sceneInfo = getSceneInfo(true);
            if (sceneInfo == null) {
                // The condition 1 = 2 matches no row, so the catalog list is empty until a
                // scenario is chosen.
                event.addCustomQFilter(new QFilter("1", "=", 2));
            } else {
                // Catalogs are limited to those whose checkscenario equals the current scenario's
                // primary key.
                event.addCustomQFilter(new QFilter(ctr_checkscenario, "=", sceneInfo.getPkId()));
            }
        }

    }
}
