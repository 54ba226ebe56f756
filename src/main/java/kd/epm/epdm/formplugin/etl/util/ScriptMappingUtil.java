/*
 * Opens the script editor for one mapping field, seeding it with that field's value, its companion
 * script and the bill status.
 */
package kd.epm.epdm.formplugin.etl.util;

import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.form.FormOpener;

public class ScriptMappingUtil {


    public static void openScriptEditor(AbstractFormPlugin form, IDataModel model, String field) {

        HashMap<String, Object> params = new HashMap<>(16);

        params.put("remark", model.getValue(field));
        // The script is read from a sibling field with a _tag suffix, e.g. amount_map reads
        // amount_map_tag.
        params.put("script", model.getValue(field + "_tag"));
        params.put("billStatus", form.getView().getFormShowParameter().getStatus());
        params.put("env", "data_copy_mapping_script");
        // The callback id is get_ plus the field name.
        FormOpener.showForm(form, "isc_script_editor_new", ResManager.loadKDString("脚本编辑", "ScriptMappingUtil_1",
                "epm-epml-formplugin"), params, "get_" + field);
    }
}
