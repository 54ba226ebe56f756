/*
 * Fills in and constrains the import category form. When the form opens in add-new status,
 * afterBindData asks the code rule service for a number and copies the "parent" custom parameter
 * into the parent field. In every status it also copies the "biz" custom parameter into the biz
 * field, then puts back the model's data-changed flag. registerListener hooks beforeF7Select to
 * the parent picker, which reads the same "biz" value through getBizData to limit the choices.
 */
package kd.epm.epdm.formplugin.importscheme;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;

public class EPDMImportCategoryPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast requires the "parent" control to be a basedata edit; registering here is what
        // makes beforeF7Select fire when the user opens the parent picker.
        BasedataEdit control = (BasedataEdit) this.getControl("parent");
        control.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Captured before any setValue so it can be restored at the end; otherwise the defaults
        // written below would mark the form as changed by the user.
        boolean dataChanged = this.getModel().getDataChanged();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.ADDNEW == status) {
            //获取编码规则
            ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService(
                    "ICodeRuleService");
            String entityName = "epdm_importcategory";
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityName);
            // A throwaway object of the category entity exists only so the service can resolve a
            // rule and a number; with no rule (null) the number field is left untouched.
            CodeRuleInfo codeRule = service.getCodeRule(entityName, dy, null);
            if (codeRule != null) {
                // createtime is set on the throwaway object before getNumber, so a rule that
                // builds numbers from the creation time can read it.
                dy.set("createtime", TimeServiceHelper.now());
                String number = service.getNumber(entityName, dy, null);
                this.getModel().setValue("number", number);
            }

            //设置父级增加上级默认值
            Object parent = formShowParameter.getCustomParam("parent");
            // Runs on every add-new open, so the parent field takes whatever the caller passed
            // under "parent".
            this.getModel().setValue("parent", parent);

        }

        //获取业务参数
        String bizData = getBizData();
        if (StringUtils.isNotBlank(bizData)) {
            this.getModel().setValue("biz", bizData);
        }
        //恢复数据变更状态
        this.getModel().setDataChanged(dataChanged);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if (key.equals("parent")) {
            String bizData = getBizData();
            if (StringUtils.isNotBlank(bizData)) {
                //只显示同一业务的分类及根节点
                QFilter filter = new QFilter("biz", QCP.equals, bizData)
                        .or("number", QCP.equals, "root");
                beforeF7SelectEvent.addCustomQFilter(filter);
            }
        }
    }

    /**
     * Returns the "biz" custom parameter as text, or "" when the parameter map is empty or the
     * value is empty; callers test the result with isNotBlank, so "" means no default and no
     * picker filter.
     */
    public String getBizData() {
        String biz = "";
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> map = formShowParameter.getCustomParams();
        if (MapUtils.isNotEmpty(map)) {
            Object bizData = map.get("biz");
            if (!ObjectUtils.isEmpty(bizData)) {
                biz = bizData.toString();
            }

        }
        return biz;
    }

}
