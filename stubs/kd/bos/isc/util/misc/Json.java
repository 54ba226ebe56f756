// Stand-in for the integration platform's JSON helper (kd.bos.isc): a value as JSON text.
package kd.bos.isc.util.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class Json {

    public static String toString(Object value, boolean pretty) {
        return pretty ? JSON.toJSONString(value, SerializerFeature.PrettyFormat) : JSON.toJSONString(value);
    }
}
