/*
 * On a new quota category, fills the number from the code rule for epdm_dscategory and the parent
 * from the "parent" custom parameter. It then restores the data-changed flag so these automatic
 * values do not mark the form as edited.
 */
package kd.epm.epdm.formplugin.quota;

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

/**
 * @description: 指标目录表单插件
 */
public class QuotaCategoryPlugin extends AbstractBasePlugIn {

    /**
     * 新增时按编码规则生成编码，并将传入的上级赋值到新数据上。
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The flag is read first so the values set below can be undone from it.
        boolean dataChanged = this.getModel().getDataChanged();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.ADDNEW == status) {
            ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
            String entityName = "epdm_dscategory";
            // A blank object of the entity is used only to work out the code rule and number; it
            // is given the current time as createtime before the number is requested.
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityName);
            CodeRuleInfo codeRule = service.getCodeRule(entityName, dy, null);
            // Without a code rule the number is left empty.
            if (codeRule != null) {
                dy.set("createtime", TimeServiceHelper.now());
                String number = service.getNumber(entityName, dy, null);
                this.getModel().setValue("number", number);
            }
            Object parent = formShowParameter.getCustomParam("parent");
            // The parent is assigned even when the parameter is absent.
            this.getModel().setValue("parent", parent);
        }
        this.getModel().setDataChanged(dataChanged);
    }
}
