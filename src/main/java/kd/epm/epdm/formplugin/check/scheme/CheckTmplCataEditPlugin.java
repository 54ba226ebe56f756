/*
 * Edit form for a check template catalog entry. On a new record it fills parent and check scenario
 * from the opener's custom parameters. On the OK button it validates the number, rejects
 * duplicates within the scenario, assigns a sequence, saves, logs and closes. The form status
 * decides the seeding, the duplicate check, the sequence step and whether the log entry is ADD or
 * UPDATE.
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
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class CheckTmplCataEditPlugin extends AbstractBaseFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never receives the OK button, so nothing could be
        // saved.
        addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Only new records are seeded; an edited record keeps the values it was loaded with.
        if (OperationStatus.ADDNEW == status) {
            this.getModel().setValue("parent", IDUtils.toLong2(this.getFormCustomParam("parent")));
            this.getModel().setValue("checkscenario", IDUtils.toLong2(this.getFormCustomParam("checkscenario")));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            DynamicObject data = (DynamicObject) this.getModel().getDataEntity(true);
            String number = data.getString("number");

            // When D.validityNumber returns true, the tip is shown and nothing is saved.
            if (D.validityNumber(data.getString("number"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("编码%s包含非法字符，只能由字母数字和下划线组成。",
                        "CheckTmplCataEditPlugin_1", "epm-epml-formplugin", new Object[0]), new Object[]{data.getString("number")}));
                return;
            }
            
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            
            // The duplicate check and sequence assignment run only for new entries, so editing an
            // existing entry skips both.
            if (OperationStatus.ADDNEW == status) {
            	QFBuilder qfBuilder = new QFBuilder("number", "=", data.getString("number"));
            	// Uniqueness is scoped to the check scenario, so the same number may exist under a
            	// different scenario.
            	qfBuilder.and("checkscenario", "=", data.getLong("checkscenario"));
                if (QueryServiceHelper.exists("epml_checktmplcatalog", qfBuilder.toArray())) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("编码%s已存在，请重新输入。",
                            "CheckTmplCataEditPlugin_2", "epm-epml-formplugin", new Object[0]), new Object[]{data.getString("number")}));
                    return;
                }

                // Sequence is the count of catalog rows already under the same parent; with three
                // existing siblings the new entry gets 3.
                data.set("sequence", QueryServiceHelper.query("epml_checktmplcatalog", "id", new QFilter[]{
                        new QFilter("parent", "=", Long.valueOf(data.getLong("parent.id")))
                }).size());
            }

            SaveServiceHelper.save(new DynamicObject[]{data});
            if (status.equals(OperationStatus.ADDNEW)) {
                OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), this.getView().getEntityId(), OperationTypeEnum.ADD, OperationMsgUtil.getSaveSucTipWithNumber(number));
            } else {
                OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), this.getView().getEntityId(), OperationTypeEnum.UPDATE, OperationMsgUtil.getSaveSucTipWithNumber(number));
            }
            
            // The message goes to the parent view because this view closes on the next line.
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "CheckTmplCataEditPlugin_3", "epm-epml-formplugin", new Object[0]));
            this.getView().close();
        }
    }
}
