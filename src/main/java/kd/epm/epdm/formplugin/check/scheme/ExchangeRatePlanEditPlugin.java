/*
 * Edits an exchange-rate plan in a dialog. A new plan takes its period type from the form's custom
 * parameter "periodTypeId", and the plan numbered "RatePreset" gets a locked name. The OK button
 * checks the number's characters and then, for new plans only, checks that the number is unique
 * within the period type. It then sets the sequence, saves, writes an operation log and closes the
 * dialog.
 */
package kd.epm.epdm.formplugin.check.scheme;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

//汇率方案编辑页
public class ExchangeRatePlanEditPlugin extends AbstractBaseFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button gets a click listener here, and click acts only when the source key
        // is "btnok".
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The period type is filled only on a new record; when editing, the stored value is kept.
        if (OperationStatus.ADDNEW == getView().getFormShowParameter().getStatus()) {
            getModel().setValue("periodtype", IDUtils.toLong2(getFormCustomParam("periodTypeId")));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Only the plan numbered "RatePreset" has its name locked; every other plan keeps an
        // editable name.
        if("RatePreset".equals(getModel().getValue("number"))){
            getView().setEnable(false,"name");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            DynamicObject data = (DynamicObject) getModel().getDataEntity(true);
            String number = data.getString("number");
            // A true result from D.validityNumber rejects the number: the tip puts the number into
            // %s and the method returns before anything is saved.
            if (D.validityNumber(data.getString("number"))) {
                getView()
                        .showTipNotification(String.format(ResManager.loadKDString("编码%s包含非法字符，只能由字母数字和下划线组成。", "ExchangeRatePlanEditPlugin_1", "epm-epml-formplugin", new Object[0]), data.getString("number")));
                return;
            }
            OperationStatus status = getView().getFormShowParameter().getStatus();
            if (OperationStatus.ADDNEW == status) {
                // Uniqueness is scoped to the period type, so the same number may exist under
                // another period type; edits skip this check entirely.
                if (QueryServiceHelper.exists("epml_exchangerateplan", new QFilter("number", "=", data.getString("number"))
                        .and("periodtype.id", "=", data.getLong("periodtype.id")).toArray())) {
                    getView()
                            .showTipNotification(String.format(ResManager.loadKDString("汇率方案编码已存在，请重新输入。", "ExchangeRatePlanEditPlugin_2", "epm-epml-formplugin", new Object[0]), data.getString("number")));
                    return;
                }
                // The sequence is the count of plans already stored for this period type, taken
                // before the save, so with 3 existing plans the new one gets sequence 3.
                data.set("sequence", QueryServiceHelper.query("epml_exchangerateplan", "id", new QFilter[]{
                                new QFilter("periodtype.id", "=", data.getLong("periodtype.id"))
                        })
                        .size());
            }
            SaveServiceHelper.save(new DynamicObject []{data});
            // The form status has not changed since the dialog opened, so new plans log ADD and
            // edited ones log UPDATE, each with the number read before the save.
            if (getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
                OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), getView()
                        .getEntityId(), OperationTypeEnum.ADD, OperationMsgUtil.getSaveSucTipWithNumber(number));
            } else {
                OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), getView()
                        .getEntityId(), OperationTypeEnum.UPDATE, OperationMsgUtil.getSaveSucTipWithNumber(number));
            }
            // The success tip is shown on the parent view because this view is closed on the next
            // line.
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ExchangeRatePlanEditPlugin_3", "epm-epml-formplugin", new Object[0]));
            getView().close();
        }
    }
}
