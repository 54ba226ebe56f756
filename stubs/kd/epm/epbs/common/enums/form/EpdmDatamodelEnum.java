// Stand-in for the base module's field keys of the data model entity epdm_dm (kd.epm.epbs).
package kd.epm.epbs.common.enums.form;

public enum EpdmDatamodelEnum {
    id, type;

    /** The field key. */
    public String s() {
        return name();
    }
}
