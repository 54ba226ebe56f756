// Stand-in for the base module's object serialization (kd.epm.epbs): a data object as the bytes of its
// values in JSON.
package kd.epm.epbs.common.util;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;

public class ObjectSerialUtil {

    public static byte[] toByteSerialized(Object value) {
        Object plain = value instanceof DynamicObject ? ((DynamicObject) value).values() : value;
        return JSON.toJSONString(plain).getBytes(StandardCharsets.UTF_8);
    }
}
