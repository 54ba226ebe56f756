/*
 * Maps a data entity resource's details to and from the entry "fields". Binding creates one entry
 * row per item of the details' fields list and copies field, label and data_type into it;
 * collecting rebuilds that list from the entry rows under the same three keys, so a bind followed
 * by a collect keeps those values.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epdm.common.enums.EditorMode;

/**
 * An editor of data entity resources built on the resource editor base, as one of the platform's would be:
 * the fields of the details are the rows of the entry "fields".
 */
public class EntityResourceEditorPlugin extends AbstractResourceEditorFormPlugin {

    private static final String[] KEYS = {"field", "label", "data_type"};

    @Override
    protected String getResourceType() {
        return ResourceTypeEnum.DataEntity.getNumber();
    }

    @Override
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        Object fields = details == null ? null : details.get("fields");
        // If details are null or fields is not a List, no rows are bound. Each item must be a Map,
        // or the cast throws.
        for (Object item : fields instanceof List ? (List<?>) fields : Collections.emptyList()) {
            int row = getModel().createNewEntryRow("fields");
            for (String key : KEYS) {
                getModel().setValue(key, ((Map<?, ?>) item).get(key), row);
            }
        }
        // The entry can be edited in every mode except VIEW.
        getView().setEnable(mode != EditorMode.VIEW, "fields");
    }

    @Override
    protected Map<String, Object> collectResourceDetails() {
        List<Map<String, Object>> fields = new ArrayList<>();
        for (DynamicObject row : getModel().getEntryEntity("fields")) {
            Map<String, Object> field = new HashMap<>();
            for (String key : KEYS) {
                field.put(key, row.get(key));
            }
            fields.add(field);
        }
        return Collections.singletonMap("fields", fields);
    }
}
