// Stand-in for the base module's keys of the data engine's entity epdm_dbe_job (kd.epm.epbs): the entity.
package kd.epm.epbs.common.enums.form.dbe;

public enum EpdmDbeJobEnum {
    ;

    public static String getFormId() {
        return "epdm_dbe_job";
    }
}
