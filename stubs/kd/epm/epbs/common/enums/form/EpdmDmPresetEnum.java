// Stand-in for the base module's field keys of the preset fields of data models, epdm_dm_preset
// (kd.epm.epbs): {datamodel, mainmodel (the model it was made for), field, content, label, datatype,
// isunique, type, ref and reftype (what the field refers to), datalen, required, isprimary, ispreset}; each
// field, its value read from a row, and all of them as a select list.
package kd.epm.epbs.common.enums.form;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public enum EpdmDmPresetEnum {
    id, datamodel, mainmodel, field, content, label, datatype, isunique, type, ref, reftype, datalen, required, isprimary, ispreset;

    /** The field key. */
    public String s() {
        return name();
    }

    public String getString(DynamicObject row) {
        return row.getString(s());
    }

    public long getLong(DynamicObject row) {
        return row.getLong(s());
    }

    public boolean getBoolean(DynamicObject row) {
        return row.getBoolean(s());
    }

    public static String getFormId() {
        return "epdm_dm_preset";
    }

    public static Fields get() {
        return new Fields();
    }

    /** The fields of the entity. */
    public static class Fields {

        public String selectFields() {
            return Arrays.stream(values()).map(EpdmDmPresetEnum::s).collect(Collectors.joining(","));
        }
    }
}
