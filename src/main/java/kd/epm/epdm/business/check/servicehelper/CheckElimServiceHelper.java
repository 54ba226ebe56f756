package kd.epm.epdm.business.check.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epdm.business.check.model.elim.ElimAssignRecord;
import kd.epm.epdm.business.check.model.elim.ElimTmpl;

/**
 * Elimination templates (rows of epml_elinplan) and their assignment to the check templates of a
 * scenario (rows of epml_elimassign {checkscene, elimplan, checktmpl}), cached by scenario until cleared.
 */
public class CheckElimServiceHelper {

    private static final String CACHE = "getElimAssignRecord.";

    public static ElimAssignRecord getElimAssignRecord(long sceneId) {
        ElimAssignRecord cached = GlobalCacheServiceHelper.getTemporaryCache().get(CACHE + sceneId + ".");
        if (cached == null) {
            cached = new ElimAssignRecord();
            for (DynamicObject row : QueryServiceHelper.query("epml_elimassign", "elimplan,checktmpl", new QFilter("checkscene", "=", sceneId).toArray())) {
                cached.addRecord(row.getLong("elimplan"), row.getLong("checktmpl"));
            }
            GlobalCacheServiceHelper.getTemporaryCache().put(CACHE + sceneId + ".", cached);
        }
        return cached;
    }

    public static void clearElimAssignCache(long sceneId) {
        GlobalCacheServiceHelper.getTemporaryCache().invalidateStartsWithKey(CACHE + sceneId + ".");
    }

    /** The elimination template of the id, or null. */
    public static ElimTmpl loadElimTmpl(long elimId) {
        DynamicObject row = QueryServiceHelper.queryOne("epml_elinplan", "number,name", new QFilter("id", "=", elimId).toArray());
        return row == null ? null : new ElimTmpl(row.getString("number"), row.getString("name"));
    }
}
