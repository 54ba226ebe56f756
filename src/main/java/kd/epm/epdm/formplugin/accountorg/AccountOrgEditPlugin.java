/*
 * Edit form for a node in the account organization tree that keeps its parent, sibling sequence,
 * leaf flags and base currency consistent. On open it defaults the parent from a custom parameter
 * for new nodes and shows the currency display name for edited ones. The parent picker excludes
 * the node and its descendants. On Save, beforeDoOperation calls checkUpdateOrgParent, which
 * compares the chosen parent with the stored one and caches the results in the page cache.
 * afterDoOperation then clears the new parent's leaf flag, and updateOrgParent reads that cache to
 * move the subtree and write a log entry. The currency is chosen through a list form whose close
 * callback fills both the display field and the stored number.
 */
package kd.epm.epdm.formplugin.accountorg;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.business.accountorg.AccountOrgHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;

public class AccountOrgEditPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

    /**
     * Display-only field holding the currency name, while the real value lives in "basecurrency";
     * the same key serves as click key, close-callback action id and property-change key.
     */
    private static final String BASECURRENCY_SHOW = "basecurrencyshow";

    /**
     * Page cache keys that checkUpdateOrgParent writes before the save and updateOrgParent reads
     * after it.
     */
    private static final String PARENT_CHANGE = "parentChange";

    private static final String PARENT_OLD = "parentold";

    private static final String PARENT_NUMBER_OLD = "parentnumberold";

    private static final String LEVEL_CHANGE = "levelchange";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit baseCurrencyEdit = this.getControl(BASECURRENCY_SHOW);
        baseCurrencyEdit.addClickListener(this);

        BasedataEdit parentEdit = this.getControl("parent");
        parentEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object parant = formShowParameter.getCustomParam("parent");
        OperationStatus status = formShowParameter.getStatus();
        IDataModel dataModel = this.getModel();
        boolean dataChanged = dataModel.getDataChanged();
        // Only new nodes with no parent yet get the default, and a node numbered "root" is left
        // without one.
        if (OperationStatus.ADDNEW == status
                && null == dataModel.getValue("parent")
                && !"root".equals(dataModel.getValue("number"))
        ) {

            dataModel.setValue("parent", parant);
            // Restores the earlier dirty flag so the defaulted parent alone does not mark the form
            // as changed.
            dataModel.setDataChanged(dataChanged);
        }

        // 如果是编辑修改 显示原币种数据
        if (OperationStatus.EDIT == status) {
            String currency = (String) this.getValue("basecurrency");
            if (StringUtils.isNotEmpty(currency)) {
                String showName = DataModelPresetHelper.qryRefShowName(getCurrencyPreset(), currency);
                // Setting the display field changes the model, so the flag is restored just below
                // to keep a freshly opened form unmodified.
                this.setValue(BASECURRENCY_SHOW, showName);

                // 恢复真实值
                dataModel.setDataChanged(dataChanged);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Save) {
            // Called on every save; for new nodes it returns false and caches nothing.
            boolean updateOrgParent = this.checkUpdateOrgParent();
            // New nodes and nodes moved to another parent get the current sequence under the
            // chosen parent; the cast reads the parent's primary key, so a parent must be set
            // here.
            if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW || updateOrgParent) {
                int seq = AccountOrgHelper.get().getCurrentSequence(this.getModel().getDataEntityType().getName(),
                        (Long) ((DynamicObject) this.getModel().getValue("parent")).getPkValue());
                this.getModel().setValue("sequence", seq);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        Object source = eventArgs.getSource();
        if (source instanceof Save && eventArgs.getOperationResult().isSuccess()) {
            DynamicObject parent = (DynamicObject) getModel().getValue("parent");
            // A parent that was a leaf gains a child with this save, so its isleaf flag is turned
            // off.
            if (null != parent && parent.getBoolean("isleaf")) {
                AccountOrgHelper.get().updateParentIsLeaf(getModel().getDataEntityType().getName(), Lists.newArrayList((Long) parent.getPkValue()), false);
            }

            // Runs after every successful save but acts only when the cached parent-change flag is
            // "true".
            this.updateOrgParent(parent);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String ckey = ((Control) evt.getSource()).getKey();
        switch (ckey) {
            case BASECURRENCY_SHOW:
                this.showCurrencyF7();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case BASECURRENCY_SHOW:
                this.setCurrency(e.getReturnData());
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propkey = e.getProperty().getName();
        // Only the first entry of the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        switch (propkey) {
            case BASECURRENCY_SHOW:
                // Clearing the displayed name also clears the stored currency number; non-empty
                // names are set through setCurrency instead.
                if (StringUtils.isEmpty((String) changeData.getNewValue())) {
                    this.setValue("basecurrency", null);
                }


                break;
        }
    }

    /**
     * 下级不能是自己
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String pkey = ((BasedataEdit) event.getSource()).getKey();
        switch (pkey) {
            case "parent":
                // Passes "true" as a string so the list includes the root node, and the list is
                // sorted by level.
                event.getFormShowParameter().setCustomParam("showroot", true + "");
                ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setOrderBy("level");

                Long id = (Long) this.getModel().getDataEntity().getPkValue();
                // Only a saved node has an id to exclude; for an unsaved node any existing node
                // may be chosen.
                if (IDUtils.isNotNull(id)) {
                    // 不允许选择自己或子项
                    Set<Long> allChildrenIds = AccountOrgHelper.get().queryAllChildrenIds(Lists.newArrayList(id), false);
                    allChildrenIds.add(id);
                    // Excluding the node itself and all its descendants keeps the user from
                    // picking a parent that would create a cycle.
                    event.addCustomQFilter(new QFilter("id", "not in", allChildrenIds));
                }
                break;
        }

    }


    private void showCurrencyF7() {
        EPDMDataModelPreset currency = getCurrencyPreset();
        // With no currency preset for this entity type the picker does not open.
        if (null == currency) {
            return;
        }

        ListShowParameter showParameter = DataModelPresetHelper.showRefValueF7(
                this.getView(), currency.getRef(), currency.getRefType(), null);
        if (null != showParameter) {

            // When the reference is the bd_currency base data, only rows whose enable field is "1"
            // are listed.
            if ("bd_currency".equals(currency.getRef())) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
            }

            // This action id comes back in closedCallBack, which routes the selection to
            // setCurrency.
            showParameter.setCloseCallBack(new CloseCallBack(this, BASECURRENCY_SHOW));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 获取币种
     */
    private EPDMDataModelPreset getCurrencyPreset() {
        // The preset is looked up by the base data entity type of the record being edited.
        return AccountOrgHelper.get().getCurrencyPreset(
                (BasedataEntityType) this.getModel().getDataEntity().getDataEntityType());
    }


    private void setCurrency(Object returnData) {
        if (null == returnData) {
            return;
        }

        String currency = null;
        // Only a list selection is handled, and only the number of its first row is taken; other
        // return data leaves the currency unchanged.
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            currency = selectedRows.get(0).getNumber();
        }

        if (StringUtils.isNotEmpty(currency)) {
            String showName = DataModelPresetHelper.qryRefShowName(getCurrencyPreset(), currency);

            // The display name and the stored number are set together so they stay in step.
            this.setValue(BASECURRENCY_SHOW, showName);
            this.setValue("basecurrency", currency);
        }
    }


    /**
     * 检测是否调整组织在树上的 上级位置
     * ,排除，增加时，因为在下边的操作中已经处理了。这块之计算编辑时的情况
     */
    protected boolean checkUpdateOrgParent() {
        boolean updateOrgParent = false;
        // Only edits are compared; new nodes skip this and leave the cache untouched.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.EDIT) {
            DynamicObject newParent = (DynamicObject) this.getModel().getValue("parent");
            // A missing parent compares as 0, the same value used below when no stored row is
            // found.
            Long newParentId = null == newParent ? 0L : (Long) newParent.getPkValue();
            Long id = (Long) this.getModel().getDataEntity().getPkValue();
            DynamicObjectCollection list = AccountOrgHelper.get().query(Collections.singletonList(id));
            // Old values are read from the stored row rather than the form, so they reflect the
            // state before this save.
            Long oldParentId = CollectionUtils.isNotEmpty(list) ? list.get(0).getLong("parent") : 0L;
            String oldParentNumber = CollectionUtils.isNotEmpty(list) ? list.get(0).getString("parent" + "." + "number") : "";

            int oldLevel = CollectionUtils.isNotEmpty(list) ? list.get(0).getInt("level") : 0;
            // Example: a stored parent 100 and a chosen parent 200 give true, while the same id on
            // both sides gives false.
            updateOrgParent = !oldParentId.equals(newParentId);

            this.getPageCache().put(PARENT_CHANGE, D.s(updateOrgParent));
            this.getPageCache().put(PARENT_OLD, D.s(oldParentId));
            this.getPageCache().put(PARENT_NUMBER_OLD, oldParentNumber);
            // The level delta is the form's level minus the stored level, so 3 and 2 give "1";
            // every cached value is stored as a string.
            this.getPageCache().put(LEVEL_CHANGE, D.s((int) this.getModel().getValue("level") - oldLevel));
        }

        return updateOrgParent;
    }

    /**
     * 上级组织变更时更新组织树并记录日志
     */
    protected void updateOrgParent(DynamicObject parent) {
        // A missing key makes this false, so saves of new nodes never reach the subtree update.
        if (Boolean.TRUE.toString().equalsIgnoreCase(this.getPageCache().get(PARENT_CHANGE))) {
            Long newParentId = (Long) parent.getPkValue();
            Long oldParentId = D.l(this.getPageCache().get(PARENT_OLD));
            int changeLevel = D.i(this.getPageCache().get(LEVEL_CHANGE));
            // The helper receives the node id, the old and new parent ids and the level delta to
            // rewrite the tree.
            AccountOrgHelper.get().updateOrgParent((Long) this.getModel().getDataEntity().getPkValue(), oldParentId, newParentId, changeLevel);

            // The log records the node number, the old parent number from the cache and the new
            // parent's number.
            MultiLangEnumBridge desc = new MultiLangEnumBridge("编号%1$s，上级组织由“%2$s”修改为“%3$s”。", "AccountOrgEditPlugin_1", "epm-epml-formplugin",
                    getModel().getValue("number"),
                    this.getPageCache().get(PARENT_NUMBER_OLD),
                    parent.getString("number"));
            this.writeLog(OperationTypeEnum.SAVE, desc);
        }
    }


}
