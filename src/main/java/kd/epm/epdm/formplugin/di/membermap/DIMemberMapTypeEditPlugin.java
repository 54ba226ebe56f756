/*
 * When the category edit form opens in ADDNEW status, it copies the "parent" and "type" custom
 * parameters sent by the opener into the model. It then clears the data-changed flag, so these
 * prefilled values do not count as user edits.
 */
package kd.epm.epdm.formplugin.di.membermap;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;

/**
 * 成员映射-创建子级分类
 *
 */
public class DIMemberMapTypeEditPlugin extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 新增时带入传入的父级分类和类别
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        // In edit status the stored values are kept and nothing is overwritten.
        if (OperationStatus.ADDNEW == status) {
            this.getModel().setValue("parent",formShowParameter.getCustomParam("parent"));
            this.getModel().setValue("type",formShowParameter.getCustomParam("type"));
            // 设置变化与否标志
            this.getModel().setDataChanged(false);
        }
    }
}
