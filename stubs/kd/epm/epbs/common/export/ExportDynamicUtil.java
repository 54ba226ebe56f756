// Stand-in for the base module's export of data objects (kd.epm.epbs): a file, downloaded from the page,
// of JSON {main_resources: [...], ref_resources: [...]}, each resource {pk, number, name, type, data},
// its data the gzip and Base64 of the object's JSON ({"$entityname": entity, values...}; a referenced
// object as its id, entry rows as arrays).
package kd.epm.epbs.common.export;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.epbs.common.util.GZIPUtils;

public class ExportDynamicUtil {

    public static void export(ExportDynamicParamVo vo) {
        JSONObject file = new JSONObject(true);
        file.put("main_resources", resources(vo.getMainObjects()));
        file.put("ref_resources", resources(vo.getRefObjects()));
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(vo.getFileName(),
                new ByteArrayInputStream(file.toJSONString().getBytes(StandardCharsets.UTF_8)), 10000);
        vo.getView().download(url);
    }

    private static JSONArray resources(DynamicObject[] objects) {
        JSONArray resources = new JSONArray();
        for (DynamicObject object : objects == null ? new DynamicObject[0] : objects) {
            Map<String, Object> data = values(object);
            data.put("$entityname", object.getDataEntityType().getName());
            JSONObject resource = new JSONObject(true);
            resource.put("pk", String.valueOf(object.getPkValue()));
            resource.put("number", object.getString("number"));
            resource.put("name", object.getString("name"));
            resource.put("type", object.getDataEntityType().getName());
            resource.put("data", GZIPUtils.zipAndBase64(JSON.toJSONString(data)));
            resources.add(resource);
        }
        return resources;
    }

    private static Map<String, Object> values(DynamicObject object) {
        Map<String, Object> values = new LinkedHashMap<>();
        object.values().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(values(row)));
                values.put(key, rows);
            } else {
                values.put(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        });
        return values;
    }
}
