package kd.epm.epdm.common.util;

import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Checks on the metadata the app runs with.
 */
public class IDataModelUtils {

    /** Whether the entity is deployed: its metadata exists. */
    public static boolean entryExists(String entityNumber) {
        return MetadataServiceHelper.exists(entityNumber);
    }
}
