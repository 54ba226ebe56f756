// Stand-in for the host platform's serialization (kd.bos): JSON (a map's keys written as text, as the host
// writes them), and an object as the Base64 text of its Java serialization.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.epm.epbs.common.util.ObjectSerialUtil;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, SerializerFeature.WriteNonStringKeyAsString);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String serializeToBase64(Object value) {
        return ObjectSerialUtil.toByteSerialized(value);
    }

    public static <T> T deSerializeFromBase64(String text) {
        return ObjectSerialUtil.deSerializedBytes(text);
    }
}
