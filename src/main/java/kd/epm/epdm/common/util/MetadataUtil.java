package kd.epm.epdm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * The properties of an entity as its metadata declares them.
 */
public class MetadataUtil {

    /**
     * Every property of the entity and of its entries, each with its column (its own name when it has
     * none): the id, the fields ("FIELD", a basedata field also "FIELD_id"), each entry ("ENTRY") and its
     * fields ("ENTRY.FIELD", "ENTRY.FIELD_id").
     */
    public static Map<String, String> getAllProperties(String entity) {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("id", "fid");
        addProperties(properties, "", MetadataServiceHelper.getDataEntityType(entity));
        String prefix = entity + ".";
        for (String name : MetadataServiceHelper.section("entities").keySet()) {
            if (name.startsWith(prefix) && !name.substring(prefix.length()).contains(".")) {
                String entry = name.substring(prefix.length());
                properties.put(entry, entry);
                addProperties(properties, entry + ".", MetadataServiceHelper.getDataEntityType(name));
            }
        }
        return properties;
    }

    /** The property names of the entity's fields, by column (upper case; a field without one by its name). */
    public static Map<String, String> getAliasToPropertyName(String entity) {
        Map<String, String> names = new LinkedHashMap<>();
        for (IDataEntityProperty property : MetadataServiceHelper.getDataEntityType(entity).getProperties()) {
            String alias = property.getAlias() == null ? property.getName() : property.getAlias();
            names.put(alias.toUpperCase(java.util.Locale.ROOT), property.getName());
        }
        return names;
    }

    /** The entity's fields, by column (upper case; a field without one by its name). */
    public static Map<String, IDataEntityProperty> getAliasToProperty(String entity) {
        Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
        for (IDataEntityProperty property : MetadataServiceHelper.getDataEntityType(entity).getProperties()) {
            String alias = property.getAlias() == null ? property.getName() : property.getAlias();
            properties.put(alias.toUpperCase(java.util.Locale.ROOT), property);
        }
        return properties;
    }

    private static void addProperties(Map<String, String> properties, String prefix, MainEntityType type) {
        for (IDataEntityProperty property : type.getProperties()) {
            String alias = property.getAlias() == null ? property.getName() : property.getAlias();
            properties.put(prefix + property.getName(), alias);
            if (property instanceof BasedataProp) {
                properties.put(prefix + property.getName() + "_id", alias);
            }
        }
    }
}
