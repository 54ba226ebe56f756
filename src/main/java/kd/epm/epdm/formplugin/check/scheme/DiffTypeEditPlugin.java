/*
 * Handles the OK button of a difference-type edit dialog. The permission for the dialog's
 * operation status is checked first, then the number is validated, and for a new record the number
 * must not already exist. Only then is the record saved, an add or update log written, a success
 * message shown on the parent view and the dialog closed.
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
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.common.check.util.CheckCommonUtil;

public class DiffTypeEditPlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            OperationStatus status = getView().getFormShowParameter().getStatus();
            // The permission checked depends on the show status, so adding and editing may need
            // different rights on "epml_checkdifftype".
            CheckCommonUtil.checkPermission(status, AppUtils.getAppPkId(getView()), "epml_checkdifftype");
            DynamicObject data = getModel().getDataEntity(true);
            String number = data.getString("number");
            // A true result from D.validityNumber is treated as a rejected number, and the dialog
            // stays open.
            if (D.validityNumber(data.getString("number"))) {
                getView().showTipNotification(String.format(ResManager.loadKDString("\u7f16\u7801%s\u5305\u542b\u975e\u6cd5\u5b57\u7b26\uff0c\u53ea\u80fd\u7531\u5b57\u6bcd\u6570\u5b57\u548c\u4e0b\u5212\u7ebf\u7ec4\u6210\u3002", "DiffTypeEditPlugin_1", "epm-epml-formplugin", new Object[0]), data.getString("number")));
                return;
            }
            // The duplicate-number query runs only for new records; edits save without it.
            if (OperationStatus.ADDNEW == status && QueryServiceHelper.exists("epml_checkdifftype",
                    new QFilter("number", "=", data.getString("number")).toArray())) {
                getView().showTipNotification(String.format(ResManager.loadKDString("\u5dee\u5f02\u7c7b\u578b\u7f16\u7801\u5df2\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002", "DiffTypeEditPlugin_2", "epm-epml-formplugin", new Object[0]), data.getString("number")));
                return;
            }
            SaveServiceHelper.save(new DynamicObject[] {data});
            // The log type follows the same show status, ADD for new records and UPDATE otherwise,
            // and both log entries carry the number read before saving.
            if (status.equals(OperationStatus.ADDNEW)) {
                OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), getView().getEntityId(), OperationTypeEnum.ADD, OperationMsgUtil.getSaveSucTipWithNumber(number));
            } else {
                OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), getView().getEntityId(), OperationTypeEnum.UPDATE, OperationMsgUtil.getSaveSucTipWithNumber(number));
            }
            // The success message goes to the parent view because this dialog closes right after.
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "DiffTypeEditPlugin_3", "epm-epml-formplugin", new Object[0]));
            getView().close();
        }
    }



}
