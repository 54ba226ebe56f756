// Stand-in for the base module's field keys of the data engine's entity epdm_dbe_log (kd.epm.epbs):
// each field, and the entity.
package kd.epm.epbs.common.enums.form.dbe;

public enum EpdmDbeLogEnum {
    task, job;

    /** The field key. */
    public String s() {
        return name();
    }

    public static String getFormId() {
        return "epdm_dbe_log";
    }
}
