package kd.epm.epdm.business.check.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The difference types (rows of epml_checkdifftype) a confirmed difference is put down to.
 */
public class CheckElimService {

    /** The difference type of the id {id, number, name}, or null. */
    public static DynamicObject queryDiffById(long diffId) {
        return QueryServiceHelper.queryOne("epml_checkdifftype", "id,number,name", new QFilter("id", "=", diffId).toArray());
    }

    /** Every difference type {id, number, name} by id, in number order. */
    public static Map<Long, DynamicObject> queryAllDiffByIds() {
        Map<Long, DynamicObject> diffs = new LinkedHashMap<>();
        QueryServiceHelper.query("epml_checkdifftype", "id,number,name", null, "number").forEach(row -> diffs.put(row.getLong("id"), row));
        return diffs;
    }
}
