/*
 * Fills a template form from the opener's custom parameters and, for new records, replaces the
 * number with one from the code rule service when a rule exists. The OK button validates the
 * number and name. If both pass, it returns the whole data entity to the parent form and closes.
 */
package kd.epm.epdm.formplugin.voucher;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.NumberRuleUtils;

public class EPDMVoucherTemplatePlugin extends AbstractBasePlugIn {
    public static final String BTN_OK = "btn_ok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        IDataModel dataModel = this.getModel();
        dataModel.setValue("number", formShowParameter.getCustomParam("number"));
        dataModel.setValue("name", formShowParameter.getCustomParam("name"));
        // category arrives as a primary key value, so the base data field is set by id.
        dataModel.setValue("category", formShowParameter.getCustomParam("category"));
        dataModel.setValue("tmpdescription", formShowParameter.getCustomParam("tmpdescription"));
        OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.ADDNEW == status) {
            // Numbering only applies to new records; edit or copy openings keep the number that
            // was passed in.
            ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
            String entityName = dataModel.getDataEntityType().getName();
            // A fresh, unsaved object of the same entity is built only so the code rule service
            // has an object to evaluate the rule and number against.
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityName);
            CodeRuleInfo codeRule = service.getCodeRule(entityName, dy, null);
            if (codeRule != null) {
                // The number is generated from this object with createdate set to the current
                // server time.
                dy.set("createdate", TimeServiceHelper.now());
                String number = service.getNumber(entityName, dy, null);
                // A generated number overwrites any number that was passed in custom parameters.
                dataModel.setValue("number", number);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Button) evt.getSource()).getKey())) {
            // Nothing is returned and the form stays open unless every check in returnDataCheck
            // passes.
            if ( returnDataCheck() ) {
                this.getView().returnDataToParent(this.getModel().getDataEntity());
                // Marks the model unchanged so closing right after returning data is not treated
                // as leaving unsaved edits.
                this.getModel().setDataChanged(false);
                this.getView().close();
            }
        }
    }

    /**
     * Runs the checks in order and stops at the first failure, showing its error. A null or ""
     * number fails first, then a number NumberRuleUtils rejects, then an empty name.
     */
    private boolean returnDataCheck() {
        IDataModel dataModel = this.getModel();
        Object number = dataModel.getValue("number");
        if ( number == null || StringUtils.isEmpty(number.toString()) ) {
            this.getView().showErrorNotification(ResManager.loadKDString("编码不能为空。",
                "EPDMVoucherTemplatePlugin_1", "epm-epml-formplugin"));
            return false;
        }
        if ( !NumberRuleUtils.checkNumber(number.toString()) ) {
            // The error text comes from NumberRuleUtils.getMessage after checkNumber, so the two
            // calls must stay in this order.
            this.getView().showErrorNotification(NumberRuleUtils.getMessage());
            return false;
        }
        Object name = dataModel.getValue("name");
        // name is a multilingual value; it counts as empty when it holds no locale entries or when
        // its value for the current locale is "".
        if ( name == null || ((OrmLocaleValue)name).isEmpty() || "".equals(((OrmLocaleValue)name).getLocaleValue()) ) {
            this.getView().showErrorNotification(ResManager.loadKDString("名称不能为空。",
                    "EPDMVoucherTemplatePlugin_2","epm-epml-formplugin"));
            return false;
        }
        return true;
    }
}
