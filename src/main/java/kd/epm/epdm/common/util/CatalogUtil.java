package kd.epm.epdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.epm.epdm.common.constant.EPDMCatalogConstant;

/**
 * What a form that picks a catalog of data models is told: which catalogs it may offer.
 */
public class CatalogUtil {

    /** The parameters of a catalog picker: only the catalogs under the app's root ("long_number_filter"). */
    public static Map<String, Object> getCatalogParam() {
        Map<String, Object> params = new HashMap<>(2);
        params.put("long_number_filter", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%");
        return params;
    }
}
