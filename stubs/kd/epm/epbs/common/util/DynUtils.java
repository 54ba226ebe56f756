// Stand-in for the base module's data object helper (kd.epm.epbs).
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.MetadataServiceHelper;

public class DynUtils {

    /** The names of the entity's declared properties, with its id. */
    public static List<String> getDynamicTypeProperties(String entity) {
        List<String> names = new ArrayList<>();
        names.add("id");
        MetadataServiceHelper.getDataEntityType(entity).getProperties().forEach(property -> names.add(property.getName()));
        return names;
    }
}
