/*
 * Controls the catalog F7 field. A click on the F7 button is cancelled and replaced by the
 * iscx_catalog_tree_select tree picker, opened with action id catalog_select. A lookup-list query
 * on the catalog field is instead narrowed by long_number. Both paths read long_number_filter and
 * catalog_f7_title from the form's custom parameters, merged with CatalogUtil.getCatalogParam in
 * the constructor.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.util.CatalogUtil;

/**
 * 目录F7选择前事件
 */
public class CatalogF7SelectListener implements BeforeF7SelectListener {

    private final AbstractFormPlugin form;
    private final String resType;
    private final Map<String, Object> customParams;

    public CatalogF7SelectListener(AbstractFormPlugin form, String resType) {
        this.form   = form;
        this.resType = resType;
        // The entries from CatalogUtil.getCatalogParam are put into the map returned by
        // getCustomParams, replacing any keys of the same name.
        this.customParams = form.getView().getFormShowParameter().getCustomParams();
        this.customParams.putAll(CatalogUtil.getCatalogParam());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        final boolean isF7Click = ((BasedataEdit) e.getSource()).isF7Click();
        if (isF7Click) {
            e.setCancel(true);
            Map<String, Object> params = new HashMap<>(16);
            params.put("resType", resType);
            params.put("long_number_filter", customParams.get("long_number_filter"));
            // Despite its name, this variable holds the picker window title; a null title falls
            // back to the localized default.
            String longNumberFilter = D.s(customParams.get("catalog_f7_title"));
            if (longNumberFilter == null) {
                longNumberFilter = ResManager.loadKDString("模型集选择", "CatalogF7SelectListener_1", "epm-epml-formplugin", new Object[0]);
            }
            FormOpener.showForm(form, "iscx_catalog_tree_select", longNumberFilter, params, "catalog_select");
        } else {
            String fieldKey = e.getProperty().getName();
            if ("catalog".equals(fieldKey) && "getLookUpList".equals(e.getSourceMethod())) {
                //按长编码过滤
                final String longNumberFilter = D.s(customParams.get("long_number_filter"));
                // The like pattern is used exactly as given, so any wildcard must already be part
                // of long_number_filter; with no filter the lookup list is left unrestricted.
                if (longNumberFilter != null) {
                    QFilter qFilter = new QFilter("long_number", "like", longNumberFilter);
                    e.setCustomQFilters(Collections.singletonList(qFilter));
                }
            }
        }
    }
}
