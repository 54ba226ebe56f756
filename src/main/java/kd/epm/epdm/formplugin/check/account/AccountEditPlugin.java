/*
 * Edit form for an account. A new record takes its catalog from the "catalogId" custom parameter.
 * Choosing a cash-in or cash-out account type sets the debit/credit direction to NONE and locks
 * that field. On OK, permission is checked, the number is validated, and a new record is checked
 * for duplicates within its catalog and given the next sequence. The record is then saved, the
 * save is logged as ADD or UPDATE with its number, the parent view is notified and the form
 * closes.
 */
package kd.epm.epdm.formplugin.check.account;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.check.AccountTypeEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.DrCRDirectEnum;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.common.check.util.CheckCommonUtil;

/**
 * 科目编辑界面
 *
 */
public class AccountEditPlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW == status) {
            // The catalogId custom parameter is converted with IDUtils.toLong2 and set as the
            // catalog of the new account.
            Long catalogId = IDUtils.toLong2(this.getFormCustomParam("catalogId"));
            this.getModel().setValue("catalog", catalogId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("accounttype".equals(name)) { // 科目类型
            // The new value of the first change-set entry is read as the type code;
            // changeAccountType ignores a null result.
            AccountTypeEnum accountTypeEnum = AccountTypeEnum.getByCode((String) e.getChangeSet()[0].getNewValue());
            this.changeAccountType(accountTypeEnum);
        }
    }

    /**
     * 科目类型切换
     */
    private void changeAccountType(AccountTypeEnum accountTypeEnum) {
        if (accountTypeEnum == null) {
            return;
        }
        // Cash-in and cash-out types carry no debit/credit direction, so the field is forced to
        // NONE and disabled.
        if (AccountTypeEnum.cash_in == accountTypeEnum || AccountTypeEnum.cash_out == accountTypeEnum) {
            this.getModel().setValue("drcrdirect", DrCRDirectEnum.NONE.getIndex());
            this.getView().setEnable(false, "drcrdirect");//不可用
        } else {
            // Any other type only re-enables the field; a NONE set by an earlier cash type stays
            // until the user changes it.
            this.getView().setEnable(true, "drcrdirect");//可用
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control)evt.getSource()).getKey())) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // Permission on epml_account for the current status is checked before any validation
            // or save.
            CheckCommonUtil.checkPermission(status, AppUtils.getAppPkId(this.getView()), "epml_account");

            DynamicObject data = this.getModel().getDataEntity(true);
            // The number is kept for the log message written after the save.
            String number = data.getString("number");
            if (D.validityNumber(data.getString("number"))) { // 校验编码是否合法
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("编码%s包含非法字符，只能由字母数字和下划线组成。", "AccountEditPlugin_1", "epm-epml-formplugin", new Object[] {}),
                                data.getString("number")));
                return;
            }
            if (OperationStatus.ADDNEW == status) { // 校验同一父层下编码重复
                // Unlike the catalog form, duplicates are checked only within the same catalog, so
                // the same account number may exist under different catalogs.
                boolean exists = QueryServiceHelper.exists("epml_account",
                    new QFilter("number", "=", data.getString("number")).and("catalog", "=", data.getLong("catalog.id")).toArray());
                if (exists) {
                    this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("当前科目分类下科目编码%s已存在，请重新输入。", "AccountEditPlugin_2", "epm-epml-formplugin", new Object[] {}),
                                data.getString("number")));
                    return;
                }

                // 添加排序字段

                int size = QueryServiceHelper
                        .query("epml_account", "id", new QFilter[] { new QFilter("catalog", "=", data.getLong("catalog.id")) }).size();
                // The sequence is the number of accounts already in the catalog, e.g. 5 existing
                // accounts give the new one sequence 5.
                data.set("sequence", size);

            }
            SaveServiceHelper.save(new DynamicObject[] {data});
            // The log type follows the form status: ADDNEW is logged as ADD and every other status
            // as UPDATE.
            if(status.equals(OperationStatus.ADDNEW)){
                OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), this.getView().getEntityId(), OperationTypeEnum.ADD,OperationMsgUtil.getSaveSucTipWithNumber(number));
            }else {
                OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), this.getView().getEntityId(), OperationTypeEnum.UPDATE,OperationMsgUtil.getSaveSucTipWithNumber(number));
            }
            // The success tip goes to the parent view because this view is closed right after.
            this.getView().getParentView()
                .showSuccessNotification(ResManager.loadKDString("保存成功。", "AccountEditPlugin_3", "epm-epml-formplugin", new Object[] {}));
            this.getView().close();
        }
    }
}
