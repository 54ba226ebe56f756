package kd.epm.epdm.business.datamodel.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epdm.common.util.CatalogUtil;

/**
 * Metadata picked on the integration platform to become a resource ({type, details}): the editor of the
 * resource type opens to add it, filled with the details.
 */
public class ImportMetaToIscxResourceHelper {

    public static void showImportModel(Map<String, Object> meta, AbstractFormPlugin plugin, String callBack) {
        ResourceTypeEnum type = ResourceTypeEnum.get((String) meta.get("type"));
        Map<String, Object> params = new HashMap<>(16);
        params.put("IsByImport_addNew", true);
        params.put("importMeta_details", meta.get("details"));
        params.put("source_app", "epm");
        params.putAll(CatalogUtil.getCatalogParam());
        FormOpener.showForm(plugin, (type == null ? ResourceTypeEnum.DataEntity : type).getEditFormId(), null, params, callBack);
    }
}
