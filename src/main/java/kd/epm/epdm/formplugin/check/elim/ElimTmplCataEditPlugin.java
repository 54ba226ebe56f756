/*
 * Handles the edit dialog for an elimination template catalog entry. When the dialog is opened to
 * add an entry, the parent and the check scenario are copied from the form's custom parameters
 * into the model. Clicking btnok validates the number. A new record is also checked for duplicates
 * within its scenario and given a sequence. The record is then saved, an add or update operation
 * log is written, the parent view is notified and the dialog closes. A failed check shows a tip
 * and returns before anything is saved.
 */
package kd.epm.epdm.formplugin.check.elim;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * @description 抵消模板目录编辑
 */
public class ElimTmplCataEditPlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, so the click handler below acts on no other control.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW == status) {
            // The custom parameters are converted with IDUtils.toLong2 before they are set as
            // reference ids.
            this.getModel().setValue("parent", IDUtils.toLong2(getFormCustomParam("parent")));
            this.getModel().setValue("checkscenario", IDUtils.toLong2(getFormCustomParam("checkscenario")));
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final String key = ((Control)evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            DynamicObject data = this.getModel().getDataEntity(true);
            // 编码验证
            String number = data.getString("number");
            // A true result from D.validityNumber counts as invalid and stops the save.
            if (D.validityNumber(data.getString("number"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("编码%s包含非法字符，只能由字母数字和下划线组成。", "ElimTmplCataEditPlugin_1", "epm-epml-formplugin", new Object[0]), data.getString("number")));
                return;
            }
            // Edits skip the duplicate check and the sequence step, so they keep their stored
            // sequence.
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (OperationStatus.ADDNEW == status) {
                // 校验是否存在重复编码
                QFBuilder qfBuilder = new QFBuilder("number", "=", data.getString("number"));
                // Uniqueness is scoped to the check scenario, so the same number may exist under a
                // different scenario.
                qfBuilder.and("checkscenario", "=", data.getLong("checkscenario.id"));
                if (QueryServiceHelper.exists("epml_elimtmplcatalog", qfBuilder.toArray())) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("编码%s已存在，请重新输入。", "ElimTmplCataEditPlugin_2", "epm-epml-formplugin", new Object[0]), data.getString("number")));
                    return;
                }
                // 同级目录顺序
                DynamicObjectCollection execute = QueryServiceHelper.query("epml_elimtmplcatalog", "id", new QFilter[]{new QFilter("parent", "=", Long.valueOf(data.getLong("parent.id")))});
                data.set("sequence", execute.size());
            }
            SaveServiceHelper.save(new DynamicObject[]{data});
            if (status.equals(OperationStatus.ADDNEW)) {
                // The log message uses the number read before the save.
                OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), getView().getEntityId(), OperationTypeEnum.ADD, OperationMsgUtil.getSaveSucTipWithNumber(number));
            } else {
                OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), getView().getEntityId(), OperationTypeEnum.UPDATE, OperationMsgUtil.getSaveSucTipWithNumber(number));
            }
            // The message goes to the parent view because this dialog closes on the next line.
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ElimTmplCataEditPlugin_3", "epm-epml-formplugin", new Object[0]));
            this.getView().close();
        }
    }
}
