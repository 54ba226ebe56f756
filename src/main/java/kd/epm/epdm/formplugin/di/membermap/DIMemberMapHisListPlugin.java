/*
 * Guards and handles the version compare operation on the member mapping history list. The
 * operation is cancelled with a tip unless exactly two rows are selected. After it runs, both
 * selections are resolved to their member mapping and version, and the compare form is opened in a
 * new main tab.
 */
package kd.epm.epdm.formplugin.di.membermap;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;

/**
 * @desc 成员映射历史版本列表
 */
public class DIMemberMapHisListPlugin extends AbstractBaseListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "versioncompare":
                ListSelectedRowCollection list = this.getBillList().getSelectedRows();
                // Zero, one, or three or more selected rows all cancel the operation, so
                // afterDoOperation can rely on exactly two rows.
                if (list.size() != 2) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择两个版本进行对比。", "DIMemberMapHisListPlugin_1", "epm-epml-formplugin", new Object[]{}));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "versioncompare":
                Map<String, Object> params = new HashMap<>(4);
                ListSelectedRowCollection list = this.getBillList().getSelectedRows();
                // Each history row's key resolves to a pair of member mapping id (p1) and version
                // number (p2); the first selected row becomes the left side.
                Pair<Long, Integer> left = DIMemberMapHelper.get().getMemberMapHisByHis((Long) list.get(0).getPrimaryKeyValue());// 左侧版本
                Pair<Long, Integer> right = DIMemberMapHelper.get().getMemberMapHisByHis((Long) list.get(1).getPrimaryKeyValue());// 右侧版本
                // Only the left pair's mapping id is passed; the compare form loads a single
                // mapping and uses the two version numbers for its sides.
                params.put("id", left.p1);
                params.put(DIMemberMapComparePlugin.LEFT_HIS_VERSION, left.p2);
                params.put(DIMemberMapComparePlugin.RIGHT_HIS_VERSION, right.p2);
                FormOpener.showForm(this, "epdm_dimembermap_compare", null, params, null, ShowType.MainNewTabPage);
                break;
            default:
                break;
        }

    }

}
