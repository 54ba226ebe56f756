// Stand-in for the base module's object serialization (kd.epm.epbs): an object as the Base64 text of its
// Java serialization (a data object: of its values), and back; a list of objects of a class and its
// subclasses as JSON that names each object's class, and back; the JSON of a data object as one; an
// object as plain JSON, and back as an object of a class.
package kd.epm.epbs.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ObjectSerialUtil {

    public static String toByteSerialized(Object value) {
        Object plain = value instanceof DynamicObject ? new LinkedHashMap<>(((DynamicObject) value).values()) : value;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(plain);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static String toJson(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T parseObject(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> T deSerializedBytes(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final ObjectMapper TYPED = new ObjectMapper().activateDefaultTyping(LaissezFaireSubTypeValidator.instance,
            ObjectMapper.DefaultTyping.NON_FINAL);

    /** A collection of objects of the class (or its subclasses) as JSON. */
    public static String toJson4Nested(Object value, Class<?> collectionType, Class<?> elementType) {
        try {
            return TYPED.writeValueAsString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A collection (its element class) or a map (its key and value classes) of objects as JSON. */
    public static String toJson4Nested(Object value, Class<?> containerType, Class<?>[] elementTypes) {
        return toJson4Nested(value, containerType, elementTypes[elementTypes.length - 1]);
    }

    /** A collection (its element class) or a map (its key and value classes) read from the JSON. */
    public static Object parseObject4Nested(String json, Class<?> containerType, Class<?>[] elementTypes) {
        if (!Map.class.isAssignableFrom(containerType)) {
            return parseObject4Nested(json, containerType, elementTypes[0]);
        }
        try {
            return TYPED.readValue(json, TYPED.getTypeFactory().constructMapType((Class) containerType, elementTypes[0], elementTypes[1]));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Object parseObject4Nested(String json, Class<?> collectionType, Class<?> elementType) {
        try {
            return TYPED.readValue(json, TYPED.getTypeFactory().constructCollectionType((Class) collectionType, elementType));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The data object of the entity the JSON of its values gives: a basedata field's id loads its row (a
     * row not stored here is an object of that id only), an array gives entry rows.
     */
    public static Object deSerializedToDynaObj(String entityName, String json) {
        return toDynaObj(MetadataServiceHelper.getDataEntityType(entityName), JSON.parseObject(json));
    }

    private static DynamicObject toDynaObj(DynamicObjectType type, JSONObject values) {
        DynamicObject object = new DynamicObject(type);
        values.forEach((key, value) -> {
            if (key.startsWith("$")) {
                return;
            }
            IDataEntityProperty property = type.getProperty(key);
            if (value instanceof JSONArray) {
                DynamicObjectType rowType = MetadataServiceHelper.getDataEntityType(type.getExtendName() + "." + key);
                for (Object row : (JSONArray) value) {
                    object.getDynamicObjectCollection(key).add(toDynaObj(rowType, (JSONObject) row));
                }
            } else if (property instanceof BasedataProp && value != null) {
                String base = ((BasedataProp) property).getBaseEntityId();
                DynamicObject referenced = BusinessDataServiceHelper.loadSingle(value, base);
                if (referenced == null) {
                    referenced = BusinessDataServiceHelper.newDynamicObject(base);
                    referenced.set("id", value);
                }
                object.set(key, referenced);
            } else {
                object.set(key, value);
            }
        });
        return object;
    }
}
