// Stand-in for the host platform's import of exported resources (kd.bos): the rows of the form's entry
// "main_resources" {main_res_pk, main_res_data}, and those of "ref_resources" {ref_res_pk, ref_res_data}
// marked ref_importing_operation INSERT, are each stored in its entity under its id; the data of a
// resource is the gzip and Base64 of its JSON ({"$entityname": entity, values...}). The main resources
// stored are the rows the operation succeeded on.
package kd.bos.form.operate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class ImportResource extends FormOperate {

    public ImportResource(String operateKey) {
        super(operateKey);
    }

    /** Imports the resources of the form's data object; returns the ids of the main resources stored. */
    public List<Object> importResources(DynamicObject form) {
        for (DynamicObject ref : form.getDynamicObjectCollection("ref_resources")) {
            if ("INSERT".equals(ref.getString("ref_importing_operation"))) {
                store(ref.getString("ref_res_data"));
            }
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject main : form.getDynamicObjectCollection("main_resources")) {
            pks.add(store(main.getString("main_res_data")).getPkValue());
        }
        return pks;
    }

    private static DynamicObject store(String data) {
        String json = GZIPUtils.unZipAndBase64(data.trim());
        DynamicObject object = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(JSON.parseObject(json).getString("$entityname"), json);
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }
}
