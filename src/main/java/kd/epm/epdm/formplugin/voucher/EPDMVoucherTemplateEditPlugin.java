/*
 * Edit form for a voucher template; it hands most form events (listener setup, clicks, operations,
 * property changes, close callbacks and data binding) to an EPMDVoucherBaseService created in
 * initialize. Around that it adds checks and actions of its own: a save permission check, a modal
 * base-info dialog whose returned values are written back to the model, and prefilling and copy
 * handling at bind time. Every handler uses the service field, so initialize has to run before any
 * of them.
 */
package kd.epm.epdm.formplugin.voucher;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epdm.business.voucher.EPDMVoucherTemplateHelper;
import kd.epm.epdm.service.voucher.EPMDVoucherBaseService;

public class EPDMVoucherTemplateEditPlugin extends AbstractBasePlugIn {
    private static final String BTN_BASE_INFO = "btn_baseinfo";
    private static final String BTN_SAVE = "btn_save";
    private static final String BACK_EDIT = "back_edit";
    /**
     * Created in initialize and used by every event handler; it is null until then.
     */
    private EPMDVoucherBaseService epmdVoucherBaseService;
    private static final String TREE_ENTITY = "voucherrows";


    @Override
    public void initialize() {
        super.initialize();
        IFormView view = this.getView();
        // The anonymous subclass makes the service show exactly one of each field pair: the
        // base-data field when the flag is true, the text field otherwise.
        this.epmdVoucherBaseService = new EPMDVoucherBaseService(this.getView()) {
            @Override
            public void setVisible(String textField, String baseDataField, Boolean baseDataVisible) {
                view.setVisible(baseDataVisible, baseDataField);
                view.setVisible(!baseDataVisible, textField);
            }

        };
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.epmdVoucherBaseService.registerListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only the operation with key "btn_save" is checked; all other operations pass through.
        if (source instanceof FormOperate && BTN_SAVE.equals(((FormOperate) source).getOperateKey())) {
            // Runs before the save operation. On denial, throwing KDBizException is how the message
            // reaches the user.
            String appPkId = AppUtils.getAppPkId(this.getView());
            // 当前用户是否有保存操作权限
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    appPkId, "epdm_vouchertemplatebase", "0=KX5+QVF5+R");
            // The check uses the current user, the app id from the view and the template base
            // entity; if it fails, the operation is cancelled before the exception is thrown.
            if (!permission) {
                args.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("无“凭证模板”的“保存”权限，请联系管理员。","EPDMVoucherTemplateEditPlugin_1", "epm-epml-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        // Only these three operation keys are passed to the service; other keys do nothing here.
        if ("choosecol".equals(operateKey)) {
            this.epmdVoucherBaseService.chooseCloOpr(this);
        } else if ("show_more_title".equals(operateKey)) {
            this.epmdVoucherBaseService.showMoreTitleOpr();
        } else if ("add_title_field".equals(operateKey)) {
            this.epmdVoucherBaseService.addTitleFieldOpr(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The service sees every toolbar click first; the base-info button also opens the dialog.
        this.epmdVoucherBaseService.itemClick(evt);
        if (BTN_BASE_INFO.equals(evt.getItemKey())) {
            this.showBaseInfo();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        // Every click is passed on by control key; the cast assumes the source is a Control.
        this.epmdVoucherBaseService.click(source.getKey(), this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        this.epmdVoucherBaseService.closedCallBack(closedCallBackEvent);
        // The service handles every callback; the BACK_EDIT one from the base-info dialog also
        // copies the four edited fields back into the model.
        if (BACK_EDIT.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Return data that is not a DynamicObject, such as null, is ignored.
            if (returnData instanceof DynamicObject) {
                DynamicObject returnDataDy = (DynamicObject) returnData;
                IDataModel dataModel = this.getModel();
                dataModel.setValue("number", returnDataDy.get("number"));
                dataModel.setValue("name", returnDataDy.get("name"));
                dataModel.setValue("category", returnDataDy.get("category"));
                dataModel.setValue("tmpdescription", returnDataDy.get("tmpdescription"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.afterNewAddBind();
        // The dirty flag is captured after the custom-parameter prefill and restored at the end.
        // As a result, changes from the prefill count as edits, while changes from copying and
        // display setup do not.
        boolean dataChanged = this.getModel().getDataChanged();
        this.afterCopyBind();
        // Organisation and period are always hidden on the template form.
        this.getView().setVisible(false, new String[]{"org","period"});
        this.epmdVoucherBaseService.afterBindData();
        DynamicObjectCollection entry = this.getView().getModel().getEntryEntity("voucherrows");
        // 更新币种字段
        this.epmdVoucherBaseService.updateCurrency(entry, "basecurrencybasedata", "basecurrency");
        // Done before the grid refresh below so that the refreshed rows show the updated currency
        // and accounting values.
        this.epmdVoucherBaseService.updateAccounting(entry);
        // 刷新
        this.getView().updateView("voucherrows");
        // 隐藏单据体基础字段
        this.epmdVoucherBaseService.hideEntryFields();
        this.epmdVoucherBaseService.initOtherTitleArea(OperationStatus.EDIT);
        this.epmdVoucherBaseService.updateEntryColName();
        super.afterBindData(e);
        // Restores the flag captured above, undoing the dirty state set by the copy and refresh
        // steps.
        this.getModel().setDataChanged(dataChanged);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        this.epmdVoucherBaseService.propertyChanged(e);
    }

    private void afterCopyBind() {
        BillShowParameter parameter = (BillShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // A missing "iscopy" parameter means no copy; the cast assumes the parameter is a Boolean.
        boolean isCopy = (Boolean)customParams.getOrDefault("iscopy", false);
        if (isCopy) {
            IDataModel dataModel = this.getView().getModel();
            MainEntityType dataEntityType = dataModel.getDataEntityType();
            Object pkId = parameter.getPkId();
            // The helper works out new business and booked dates, a number and a name from the
            // source primary key, and the callback writes them into the model.
            EPDMVoucherTemplateHelper.afterCopy(dataEntityType, pkId, (bizDate, bookedDate, copyNumber, newName) -> {
                dataModel.setValue("bizdate", bizDate);
                dataModel.setValue("bookeddate", bookedDate);
                dataModel.setValue("number", copyNumber);
                dataModel.setValue("name", newName);
            });
        }
    }

    private void afterNewAddBind() {
        BillShowParameter parameter = (BillShowParameter)this.getView().getFormShowParameter();
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        Map<String, Object> customParams = parameter.getCustomParams();
        // Writes each custom parameter whose key is also a property of the main entity, for
        // example "number"; keys that are not properties are skipped.
        customParams.entrySet().stream().filter((entry) -> {
            return properties.containsKey((String)entry.getKey());
        }).forEach((entry) -> {
            this.getModel().setValue((String)entry.getKey(), entry.getValue());
        });
    }

    private void showBaseInfo() {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("epdm_vouchertemplatebase");
        showParameter.setStatus(OperationStatus.EDIT);
        // On close, BACK_EDIT makes closedCallBack copy number, name, category and description
        // back into the model.
        showParameter.setCloseCallBack(new CloseCallBack(this, BACK_EDIT));
        IDataModel dataModel = this.getModel();
        showParameter.setCustomParam("number", dataModel.getValue("number"));
        showParameter.setCustomParam("name", dataModel.getValue("name"));
        // Sends the category's primary key rather than the object.
        showParameter.setCustomParam("category", this.getCategory());
        showParameter.setCustomParam("tmpdescription", dataModel.getValue("tmpdescription"));
        this.getView().showForm(showParameter);
    }

    /**
     * Returns the category's primary key, or 0L when no category object is set, so the dialog
     * always receives a value.
     */
    private Object getCategory() {
        Object value = this.getModel().getValue("category");
        if (value instanceof DynamicObject) {
            return ((DynamicObject)value).getPkValue();
        }
        return 0L;
    }
}
