/*
 * Edit form for an account catalog. A new record gets the root catalog as its default parent. On
 * OK the number is validated, and for a new record it is checked for duplicates among all non-root
 * catalogs and given the next sequence under its parent. The record is then saved and logged, the
 * parent view is notified and the form closes.
 */
package kd.epm.epdm.formplugin.check.account;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * 科目分类编辑界面
 *
 */
public class AccountCatalogEditPlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, so click reacts to that one control.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Only new records get the default parent; edits keep their stored parent.
        if (OperationStatus.ADDNEW == status) {
            this.getModel().setValue("parent", getRootNode());
        }
    }

    /**
     * The root catalog is the row numbered "root" whose parent is 0. If none exists, 0L is
     * returned and new catalogs get parent 0.
     */
    private static Long getRootNode() {
        QFilter qFilter = new QFilter("number", "=", "root").and("parent", "=", 0L);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epml_account_catalog", "id,number", qFilter.toArray());
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        return 0L;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control)evt.getSource()).getKey())) {
            DynamicObject data = this.getModel().getDataEntity(true);
            // A true result from D.validityNumber is treated as an invalid number, and the save is
            // abandoned with a tip.
            if (D.validityNumber(data.getString("number"))) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("编码%s包含非法字符，只能由字母数字和下划线组成。", "AccountCatalogEditPlugin_1", "epm-epml-formplugin", new Object[] {}),
                                data.getString("number")));
                return;
            }
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (OperationStatus.ADDNEW == status) {
                // The duplicate check covers every catalog with a non-zero parent, not only
                // siblings, so a number already used under any parent is rejected; only the root
                // row (parent 0) is left out.
                boolean exists = QueryServiceHelper.exists("epml_account_catalog", new QFilter[] { new QFilter("number", "=", data.getString("number"))
                    .and("parent.id", "!=", 0L) });
                if (exists) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("编码%s已存在，请重新输入。", "AccountCatalogEditPlugin_2", "epm-epml-formplugin", new Object[] {}),
                        data.getString("number")));
                    return;
                }

                // 添加排序字段

                int size = QueryServiceHelper
                        .query("epml_account_catalog", "id", new QFilter[] { new QFilter("parent", "=", data.getLong("parent.id")) })
                        .size();

                // The sequence is the count of existing children of the chosen parent before this
                // save: with three siblings already stored, the new catalog gets 3, one past the
                // zero-based last position.
                data.set("sequence", size);
            }
            // Edits skip the duplicate and sequence steps and are saved as they are.
            SaveServiceHelper.save(new DynamicObject[] {data});
            OperationLogUtil.writeLog(AppTypeEnum.EPML.getAppNum(), this.getView().getEntityId(), OperationTypeEnum.SAVE, new MultiLangEnumBridge("保存成功。",
                "AccountCatalogEditPlugin_3", "epm-epml-formplugin"), "");
            // The success tip goes to the parent view because this view is closed on the next
            // line.
            this.getView().getParentView()
                .showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "AccountCatalogEditPlugin_3", "epm-epml-formplugin", new Object[] {}));
            this.getView().close();
        }
    }
}
