// Stand-in for the host platform's metadata service (kd.bos). Entity metadata comes from every
// classpath resource named metadata.json: {"entities": {number: {"name": display name,
// "kind": "basedata" for a basedata entity, "basedata": {field: base entity},
// "mulbasedata": {field: base entity}, "combos": {field: {value: name}}, "types": {field: int|long|decimal|boolean|datetime|multilang|text},
// "fields": [other declared fields], "aliases": {field: column}, "captions": {field: display name}}},
// "controls": {key: control class},
// "operations": {key: name}}. An entry of a form or entity is declared as the entity "NUMBER.ENTRY". An
// entity it does not name has its number as display name and only plain values. A form may also name its
// own control classes ("controls"), the entities of its lists ("lists") and the kind of some operations
// ("operationtypes"); an entity may keep the rows of another ("inherits"); a basedata entity may name the
// controller of its F7 lists ("controller").
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;

public class MetadataServiceHelper {

    private static JSONObject metadata;

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String number) {
        return TYPES.computeIfAbsent(number, key -> {
            JSONObject entity = section("entities").getJSONObject(key);
            if (entity == null) {
                return new MainEntityType(key, key);
            }
            MainEntityType type = "basedata".equals(entity.getString("kind"))
                    ? new BasedataEntityType(key, entity.getString("name")) : new MainEntityType(key, entity.getString("name"));
            JSONObject basedata = entity.getJSONObject("basedata");
            if (basedata != null) {
                basedata.forEach((field, base) -> type.addProperty(new BasedataProp(field, (String) base)));
            }
            JSONObject mulBasedata = entity.getJSONObject("mulbasedata");
            if (mulBasedata != null) {
                mulBasedata.forEach((field, base) -> type.addProperty(new MulBasedataProp(field, (String) base)));
            }
            JSONObject combos = entity.getJSONObject("combos");
            if (combos != null) {
                combos.forEach((field, items) -> {
                    ComboProp combo = new ComboProp(field);
                    ((JSONObject) items).forEach((value, name) -> combo.getComboItems().add(new ValueMapItem(value, new LocaleString((String) name))));
                    type.addProperty(combo);
                });
            }
            JSONObject types = entity.getJSONObject("types");
            if (types != null) {
                types.forEach((field, kind) -> type.addProperty(simpleProperty(field, (String) kind)));
            }
            if (entity.getJSONArray("fields") != null) {
                entity.getJSONArray("fields").forEach(field -> type.addProperty(new DynamicProperty((String) field)));
            }
            String prefix = key + ".";
            section("entities").keySet().stream().filter(name -> name.startsWith(prefix) && name.indexOf('.', prefix.length()) < 0)
                    .forEach(name -> type.addProperty(new kd.bos.entity.property.EntryProp(key, name.substring(prefix.length()))));
            JSONObject aliases = entity.getJSONObject("aliases");
            if (aliases != null) {
                aliases.forEach((field, alias) -> {
                    IDataEntityProperty property = type.getProperty(field);
                    if (property == null) {
                        type.addProperty(property = new DynamicProperty(field));
                    }
                    ((DynamicProperty) property).setAlias((String) alias);
                });
            }
            JSONObject captions = entity.getJSONObject("captions");
            if (captions != null) {
                captions.forEach((field, caption) -> ((DynamicProperty) type.getProperty(field)).setDisplayName(new LocaleString((String) caption)));
            }
            return type;
        });
    }

    private static DynamicSimpleProperty simpleProperty(String field, String kind) {
        switch (kind) {
            case "int":
                return new DynamicSimpleProperty(field, Integer.class, 0);
            case "long":
                return new kd.bos.entity.property.LongProp(field);
            case "decimal":
                return new DynamicSimpleProperty(field, BigDecimal.class, BigDecimal.ZERO);
            case "boolean":
                return new DynamicSimpleProperty(field, Boolean.class, false);
            case "datetime":
                return new DynamicSimpleProperty(field, Date.class, null);
            case "multilang":
                return new kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty(field);
            default:
                return new DynamicSimpleProperty(field, String.class, null);
        }
    }

    /** Whether the metadata names the entity or form. */
    public static boolean exists(String number) {
        return section("entities").containsKey(number);
    }

    /** A top-level section of the merged metadata resources. */
    public static synchronized JSONObject section(String name) {
        if (metadata == null) {
            metadata = new JSONObject();
            try {
                Enumeration<URL> urls = MetadataServiceHelper.class.getClassLoader().getResources("metadata.json");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        JSONObject part = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
                        part.forEach((key, value) -> {
                            JSONObject merged = metadata.getJSONObject(key);
                            if (merged == null) {
                                metadata.put(key, value);
                            } else {
                                merged.putAll((JSONObject) value);
                            }
                        });
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        JSONObject section = metadata.getJSONObject(name);
        return section == null ? new JSONObject() : section;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
