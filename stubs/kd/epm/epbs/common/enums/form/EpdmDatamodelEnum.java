// Stand-in for the base module's field keys of the data model entity epdm_dm (kd.epm.epbs): each field,
// its value read from a row, and all of them as a select list.
package kd.epm.epbs.common.enums.form;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public enum EpdmDatamodelEnum {
    id, number, name, type, appid;

    /** The field key. */
    public String s() {
        return name();
    }

    public String getString(DynamicObject row) {
        return row.getString(s());
    }

    public static String getFormId() {
        return "epdm_dm";
    }

    public static Fields get() {
        return new Fields();
    }

    /** The fields of the entity. */
    public static class Fields {

        public String selectFields() {
            return Arrays.stream(values()).map(EpdmDatamodelEnum::s).collect(Collectors.joining(","));
        }
    }
}
