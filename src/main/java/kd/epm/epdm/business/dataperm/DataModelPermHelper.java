package kd.epm.epdm.business.dataperm;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The fields of a data model the user may see, by the data permissions of the model (epdm_dataperm: a
 * field of a rule without values is hidden).
 */
public class DataModelPermHelper {

    /** Drops from the fields ({field, ...}) those the user may not see. */
    public static void filterFields(long dataModelId, List<Map<String, Object>> fields) {
        Set<String> hidden = BillListServicePermHelper.noPermFields(dataModelId);
        fields.removeIf(field -> hidden.contains(String.valueOf(field.get("field"))));
    }
}
