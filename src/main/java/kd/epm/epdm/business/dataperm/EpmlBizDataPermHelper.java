package kd.epm.epdm.business.dataperm;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Data permissions on the rows of the check setup entities, per scenario: rows of epml_bizdataperm
 * {user (0: everyone), entity, scene (0: every scenario), perm ("manager" or "readwrite"), ids}. A user
 * without such rows for an entity may use all its rows; otherwise only the ids granted (a manager may
 * also read and write).
 */
public class EpmlBizDataPermHelper {

    private static final String ENTITY = "epml_bizdataperm";

    /** The rows the user may read and write. */
    public static PermFilter getQfitler2ReadWrite(Long sceneId, String entity) {
        return filter(sceneId, entity, false);
    }

    /** The rows the user manages. */
    public static PermFilter getQfitler2Manager(Long sceneId, String entity) {
        return filter(sceneId, entity, true);
    }

    private static PermFilter filter(Long sceneId, String entity, boolean managerOnly) {
        QFilter mine = new QFilter("entity", "=", entity)
                .and(new QFilter("user", "=", RequestContext.get().getCurrUserId()).or(new QFilter("user", "=", 0L)));
        if (sceneId != null) {
            mine.and(new QFilter("scene", "=", sceneId).or(new QFilter("scene", "=", 0L)));
        }
        Collection<DynamicObject> rules = QueryServiceHelper.query(ENTITY, "perm,ids", mine.toArray());
        if (rules.isEmpty()) {
            return new PermFilter(new QFilter("1", "=", 1));
        }
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject rule : rules) {
            if ((!managerOnly || "manager".equals(rule.getString("perm"))) && rule.get("ids") instanceof Collection) {
                ids.addAll((Collection<?>) rule.get("ids"));
            }
        }
        return new PermFilter(new QFilter("id", "in", ids));
    }

    /** The filter of the rows permitted. */
    public static class PermFilter {

        private final QFilter filter;

        PermFilter(QFilter filter) {
            this.filter = filter;
        }

        public QFilter qFilter() {
            return filter;
        }
    }
}
