package kd.epm.epdm.business.datamodel.helper;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;

/**
 * Reads and picks the values that preset fields of data models refer to. Presets are the rows of
 * epdm_dm_preset: {datamodel, field, ref, reftype, ...}.
 */
public class DataModelPresetHelper {

    public static final String PRESET_ENTITY = "epdm_dm_preset";

    /** The preset of a data model's field, or null when the field has none. */
    public static EPDMDataModelPreset queryPreset(Long datamodelId, String field) {
        DynamicObject row = QueryServiceHelper.queryOne(PRESET_ENTITY, "field,ref,reftype",
                new QFilter("datamodel", "=", datamodelId).and("field", "=", field).toArray());
        return row == null ? null : new EPDMDataModelPreset(row.getString("field"), row.getString("ref"), row.getString("reftype"));
    }

    /** The name of the referenced row with the given number; the number itself when none matches. */
    public static String qryRefShowName(EPDMDataModelPreset preset, String number) {
        if (preset == null) {
            return number;
        }
        DynamicObject row = QueryServiceHelper.queryOne(preset.getRef(), "name", new QFilter("number", "=", number).toArray());
        return row == null ? number : row.getString("name");
    }

    /** A modal selection list of the referenced entity; the caller adds filters and opens it. */
    public static ListShowParameter showRefValueF7(IFormView view, String ref, String refType, Consumer<ListShowParameter> customizer) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId(ref);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (customizer != null) {
            customizer.accept(showParameter);
        }
        return showParameter;
    }
}
