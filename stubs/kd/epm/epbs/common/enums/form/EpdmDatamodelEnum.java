// Stand-in for the base module's field keys of the data model entity epdm_dm (kd.epm.epbs): each field
// (its table, owning app "biz", database link, whether its table exists, whether it is preset), its value
// read from a row, and all of them as a select list.
package kd.epm.epbs.common.enums.form;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public enum EpdmDatamodelEnum {
    id, number, name, type, appid, catalog, table, biz, remark, databaselink, tableexists, ispreset;

    /** The field key. */
    public String s() {
        return name();
    }

    /** The value of the field in the row; null without a row. */
    public String getString(DynamicObject row) {
        return row == null ? null : row.getString(s());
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
