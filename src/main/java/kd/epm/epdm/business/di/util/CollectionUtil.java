package kd.epm.epdm.business.di.util;

import java.util.Collection;

/**
 * Collection checks of the integration services.
 */
public class CollectionUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
