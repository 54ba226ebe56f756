/*
 * Edits an initial-period setting whose entity list and period are picked through clickable
 * display fields rather than typed. Clicking entityshow or periodshow opens a preset reference
 * list, and the close callback, keyed by the same field name, writes the chosen numbers back
 * comma-joined. The OK operation is cancelled when no entity is chosen. Once it succeeds, save
 * passes the record ID, period, entity list and org range to BalanceInitPeriodHelper and writes an
 * operation log. In edit status the display fields are first refilled from the stored values.
 */
package kd.epm.epdm.formplugin.balance;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.business.balance.BalanceInitPeriodHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;

public class EPMLBalanceInitPeriodEditPlugin extends AbstractBaseFormPlugin {

    /**
     * 多选/单选显示标签
     */
    private static final String KEY_SHOW = "show";
    /**
     * 实体
     */
    private static final String ENTITY_SHOW = "entityshow";
    /**
     * 期间
     */
    private static final String PERIOD_SHOW = "periodshow";
    /**
     * 确定
     */
    private static final String BTNOK = "btnok";
    
    /**
     * Field key of the org-range control, shown only outside edit status and only when the entity
     * preset picks orgs by range.
     */
    private static final String orgrange = "orgrange";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 字段加显示标签
        addClickListeners(ENTITY_SHOW, PERIOD_SHOW);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only edit status copies stored values back into the display fields; other statuses leave
        // them as bound.
        if (isEdit()) {
            initInfo();
        }
        // 业务范围标签是否隐藏
        EPDMDataModelPreset entityPreset = BalanceInitPeriodHelper.getPreset(getPresetFieldKey(ENTITY_SHOW));
        getView().setVisible(!isEdit() && BalanceInitPeriodHelper.isOrgByRange(entityPreset), orgrange);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs eventArgs) {
        super.beforeDoOperation(eventArgs);
        String operateKey = ((FormOperate) eventArgs.getSource()).getOperateKey();
        if (BTNOK.equals(operateKey)) {
            check();
            String entityShow = (String) this.getValue(ENTITY_SHOW);
            // An empty entity display cancels the operation, which also ensures save has a
            // non-null string to split.
            if (entityShow == null || entityShow.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择实体。", "EPMLBalanceInitPeriodEditPlugin_1", "epm-epml-formplugin"));
                eventArgs.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = ((FormOperate) eventArgs.getSource()).getOperateKey();
        if (BTNOK.equals(operateKey)) {
        	// 操作成功
        	if( eventArgs.getOperationResult().isSuccess() ){
        		save();
        	}
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String ckey = ((Control) evt.getSource()).getKey();
        switch (ckey) {
            case ENTITY_SHOW:
            case PERIOD_SHOW:
                // Both labels open an F7 list; the clicked key becomes the close-callback action
                // ID that closedCallBack routes back to setValueByRefF7.
                showRefValueF7(ckey);
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case ENTITY_SHOW:
            case PERIOD_SHOW:
                setValueByRefF7(actionId, e.getReturnData());
                break;
            default:
                break;
        }
    }

    protected boolean isEdit() {
        return OperationStatus.EDIT == getView().getFormShowParameter().getStatus();
    }

    /** 获取对应真实字段标识 */
    protected String getRealKey(String showKey) {
        // "periodshow" becomes "period" and "entityshow" becomes "entity"; getPresetFieldKey below
        // adds "f", giving "fperiod" and "fentity".
        return showKey.replace(KEY_SHOW, "");
    }

    /** 获取预制值字段标识 */
    protected String getPresetFieldKey(String showKey) {
        return "f" + showKey.replace(KEY_SHOW, "");
    }

    /** 编辑时初始化显示值 */
    protected void initInfo() {
        // The setValue calls below may mark the model as changed, so the flag is saved first and
        // restored afterwards to keep an untouched record unchanged.
        boolean dataChanged = this.getModel().getDataChanged();
        setValue(PERIOD_SHOW, getValue( getRealKey(PERIOD_SHOW)));
        setValue(ENTITY_SHOW,  getValue(getRealKey(ENTITY_SHOW)));
        this.getModel().setDataChanged(dataChanged);
    }

    /**
     * 调用预置值f7
     * 
     * @param showkey
     */
    protected void showRefValueF7(String showkey) {
        EPDMDataModelPreset preset = BalanceInitPeriodHelper.getPreset(getPresetFieldKey(showkey));
        // No preset for the field means no list is opened.
        if( null== preset ){
            return ;
        }
        ListShowParameter showParameter = DataModelPresetHelper.showRefValueF7(this.getView(), preset.getRef(), preset.getRefType(), null);
        if (null != showParameter) {
            // Entity allows multiple selection, while period allows a single selection.
            showParameter.setMultiSelect(ENTITY_SHOW.equals(showkey));
            if( BalanceInitPeriodHelper.isOrgPresst(preset) ) {
            	// For org presets, only rows with enable = 1 are listed.
            	showParameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
            }
            showParameter.setCloseCallBack(new CloseCallBack(this, showkey));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 选中后设置值
     * 
     * @param returnData
     */
    protected void setValueByRefF7(String showkey, Object returnData) {
        if (null == returnData) {
            return;
        }
        List<String> values = null;
        // Only a ListSelectedRowCollection result is read; any other return data leaves the fields
        // unchanged.
        if (returnData instanceof ListSelectedRowCollection) {
        	ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            values = selectedRows.stream().map(e -> e.getNumber()).collect(Collectors.toList());
        }
        if (null != values && CollectionUtils.isNotEmpty(values)) {
            String showName = String.join(",", values);
            setValue(showkey, showName);
            // 期间只取一个值
            if( showkey.equals(PERIOD_SHOW) ) {
                setValue(getRealKey(showkey), values.get(0));
            }
        }
    }
    
    protected boolean check() {
    	return true;
    }
    
    protected void save() {
    	String period = (String) this.getValue(PERIOD_SHOW);
    	// Entity numbers are split back out of the comma-joined display value, so "E01,E02" gives
    	// [E01, E02].
    	List<String> entitys = Arrays.asList(((String)this.getValue(ENTITY_SHOW)).split(","));
    	BalanceInitPeriodHelper.save((Long)this.getModel().getDataEntity().getPkValue(), period, entitys, D.i(this.getValue(orgrange)));
    	// Logged as SAVE in edit status and as ADD otherwise.
    	OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), 
    			getView().getEntityId(),
    			isEdit()? OperationTypeEnum.SAVE : OperationTypeEnum.ADD, 
    			OperationMsgUtil.getSucStatus());
    	// Clears the changed flag after saving, so the saved form no longer counts as modified.
    	this.getModel().setDataChanged(false);
    }
}
