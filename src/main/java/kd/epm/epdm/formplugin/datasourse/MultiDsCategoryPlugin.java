/*
 * When a category record opens in add-new status, this fills in defaults after data binding. It
 * asks the code rule service for a rule on epdm_dscategory and, if one exists, writes a number
 * generated from a new entity stamped with the current time. It also copies the caller's "parent"
 * custom parameter into the parent field. The dirty flag is captured before these writes and
 * restored afterwards, so the defaults alone do not count as user edits.
 */
package kd.epm.epdm.formplugin.datasourse;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class MultiDsCategoryPlugin extends AbstractBasePlugIn {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean dataChanged = this.getModel().getDataChanged();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.ADDNEW == status) {
            ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
            String entityName = "epdm_dscategory";
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityName);
            CodeRuleInfo codeRule = service.getCodeRule(entityName, dy, null);
            if (codeRule != null) {
                // The create time is set before asking for a number, so a rule that builds numbers
                // from the date has a value to use.
                dy.set("createtime", TimeServiceHelper.now());
                String number = service.getNumber(entityName, dy, null);
                this.getModel().setValue("number", number);
            }
            Object parent = formShowParameter.getCustomParam("parent");
            this.getModel().setValue("parent", parent);
        }
        this.getModel().setDataChanged(dataChanged);
    }

}
