package kd.epm.epdm.common.constant;

/**
 * Fixed ids of the account org tree: its preset root org and the preset collection tasks.
 */
public class EPMLAccountOrgConstant {

    /** The preset root org (number "root"); every other org hangs below it. */
    public static final Long ROOT_ID = 1L;

    /** The preset ETL task that collects account orgs. */
    public static final Long PRESET_ETLTASK_ID = 11L;

    /** The preset ETL task that collects the account orgs' _L data, run after PRESET_ETLTASK_ID. */
    public static final Long PRESET_ETLTASK_L_ID = 12L;
}
