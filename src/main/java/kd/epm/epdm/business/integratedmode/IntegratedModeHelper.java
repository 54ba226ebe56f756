package kd.epm.epdm.business.integratedmode;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.form.FormOpener;

/**
 * Combined models (data models of the type DataComb), designed on a page of their own.
 */
public class IntegratedModeHelper {

    /** Opens the design page of the combined model (null: a new one, in the catalog) in a new tab. */
    public static void openForm(AbstractFormPlugin plugin, Long catalogId, Long dataModelId) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("catalog", catalogId);
        params.put("datamodel", dataModelId);
        params.put("source_app", "epm");
        String formId = ResourceTypeEnum.DataComb.getEditFormId();
        FormOpener.showForm(plugin, formId, null, params, "refresh_list", ShowType.MainNewTabPage, formId + (dataModelId == null ? "" : dataModelId));
    }
}
