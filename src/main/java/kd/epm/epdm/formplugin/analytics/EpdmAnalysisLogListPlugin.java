/*
 * Extends the query log list. Each row with a non-empty resfile value shows a fixed localized link
 * text instead of the raw value. Clicking that link opens the export file detail form as a modal,
 * passing the focused row's primary key as "pkid".
 */
package kd.epm.epdm.formplugin.analytics;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.common.enums.form.EpdmAnalysisLogEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisResfileEnum;

/**
 * @description 查询日志
 */
public class EpdmAnalysisLogListPlugin extends AbstractBaseListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if ("resfile".equals(args.getFieldName())) {
            // Cancelling stops the default hyperlink action, so only the modal detail form opens.
            args.setCancel(true);
            Map<String, Object> params = new HashMap<>(4);
            params.put("pkid", this.getFocusRowPkId());
            FormOpener.showForm(this, EpdmAnalysisResfileEnum.getFormId(), ResManager.loadKDString("导出文件详情", "EpdmAnalysisLogListPlugin_1", "epm-epml-formplugin"
                    , new Object[0]), params, null, ShowType.Modal);

        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection pageData = e.getPageData();
        for (DynamicObject row : pageData) {
            // Only the page data handed to the list is changed. Rows with an empty resfile keep it
            // empty and show no link. The detail form reads the raw value again from the log
            // record.
            String resFile = D.s(row.get(EpdmAnalysisLogEnum.resfile.s()));
            if (!StringUtils.isEmpty(resFile)) {
                row.set(EpdmAnalysisLogEnum.resfile.s(),ResManager.loadKDString("导出文件详情", "EpdmAnalysisLogListPlugin_1", "epm-epml-formplugin"
                        , new Object[0]));

            }
        }
    }
}
