/*
 * Returns a resource's data-model details with a "fields" list added if missing, built from the
 * resource's own field rows in their stored order.
 */
package kd.epm.epdm.business.datamodel.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.database.ModelUtils;

/**
 * The resources of the integration platform.
 */
public class ResourceUtil {

    /** The details of a resource, with its fields ({field, label, data_type, is_required, is_primary_key}) when they have none. */
    public static Map<String, Object> getMergedDetails(DynamicObject resource) {
        // Copying into a new map lets "fields" be added without writing into the map ModelUtils
        // returned, and keeps its key order.
        Map<String, Object> details = new LinkedHashMap<>(ModelUtils.getDataModelDetails(resource));
        // A "fields" key that is already present is kept as it is, even when its value is null.
        if (!details.containsKey("fields")) {
            List<Map<String, Object>> fields = new ArrayList<>();
            for (DynamicObject row : resource.getDynamicObjectCollection("fields")) {
                Map<String, Object> field = new LinkedHashMap<>();
                // The row's "name" becomes "label" and "datatype" becomes "data_type".
                field.put("field", row.getString("field"));
                field.put("label", row.getString("name"));
                field.put("data_type", row.getString("datatype"));
                field.put("is_required", row.getBoolean("isrequired"));
                field.put("is_primary_key", row.getBoolean("isprimarykey"));
                fields.add(field);
            }
            details.put("fields", fields);
        }
        return details;
    }
}
