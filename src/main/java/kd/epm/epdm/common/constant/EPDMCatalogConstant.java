package kd.epm.epdm.common.constant;

/**
 * The root of the app's catalogs of data models on the integration platform (iscx_catalog {number, long_number,
 * parent, type, priority}): its number, and its long number, with which the long numbers of the catalogs under
 * it start ("epm.sales").
 */
public class EPDMCatalogConstant {

    public static final String EPM_ROOT_CATALOG_NUMBER = "epm";

    public static final String EPM_ROOT_CATALOG_LONG_NUMBER = "epm";
}
