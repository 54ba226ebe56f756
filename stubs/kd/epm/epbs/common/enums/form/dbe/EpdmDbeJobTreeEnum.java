// Stand-in for the base module's field keys of the data engine's entity epdm_dbe_jobtree (kd.epm.epbs):
// each field, and the entity.
package kd.epm.epbs.common.enums.form.dbe;

public enum EpdmDbeJobTreeEnum {
    task, job, parentjob;

    /** The field key. */
    public String s() {
        return name();
    }

    public static String getFormId() {
        return "epdm_dbe_jobtree";
    }
}
