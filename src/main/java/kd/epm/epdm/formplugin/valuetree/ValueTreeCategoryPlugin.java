/*
 * On a new-category form, fills the number from the code rule of epdm_dscategory and sets the
 * parent from the custom parameter. It then restores the earlier data-changed flag, so these
 * presets do not count as user edits.
 */
package kd.epm.epdm.formplugin.valuetree;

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

public class ValueTreeCategoryPlugin extends AbstractBasePlugIn {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean dataChanged = getModel().getDataChanged();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if(OperationStatus.ADDNEW == status){//新增时按编码规则生成编码，并设置上级分类
            ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
            String entityName = "epdm_dscategory";
            // A new object used only so the code-rule service can work out the rule and the
            // number.
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityName);
            CodeRuleInfo codeRule = service.getCodeRule(entityName, dy, null);
            // With no code rule, the number field stays as bound.
            if (codeRule != null) {
                dy.set("createtime", TimeServiceHelper.now());
                String number = service.getNumber(entityName, dy, null);
                getModel().setValue("number", number);
            }

            Object parent = formShowParameter.getCustomParam("parent");

            // Set even when the parameter is absent, in which case a null value is passed.
            getModel().setValue("parent", parent);

        }
        getModel().setDataChanged(dataChanged);
    }


}
