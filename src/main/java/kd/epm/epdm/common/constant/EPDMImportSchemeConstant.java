package kd.epm.epdm.common.constant;

/**
 * Import schemes (epdm_importscheme).
 */
public class EPDMImportSchemeConstant {

    /** A: draft, B: enabled. */
    public enum BillStatus {
        A, B
    }
}
