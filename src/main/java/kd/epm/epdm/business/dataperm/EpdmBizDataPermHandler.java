package kd.epm.epdm.business.dataperm;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.handler.BizDataPermHandler;

/**
 * Data permissions on rows of this app's entities: rows of epdm_bizdataperm {user (0: everyone), entity,
 * ids}. A user without such rows for the entity may use all its rows; otherwise the ids granted and the
 * rows the user made (the field named by the "creator_id" parameter).
 */
public class EpdmBizDataPermHandler implements BizDataPermHandler {

    private static final String ENTITY = "epdm_bizdataperm";

    @Override
    public Collection<Long> getBizRecords(BizTreeListPermContext context) {
        Map<?, ?> params = context.getCustomParam() instanceof Map ? (Map<?, ?>) context.getCustomParam() : null;
        String entity = params != null && params.get("bizNum") != null ? (String) params.get("bizNum") : context.getEntityNumber();
        long user = RequestContext.get().getCurrUserId();
        QFilter mine = new QFilter("entity", "=", entity).and(new QFilter("user", "=", user).or(new QFilter("user", "=", 0L)));
        Collection<DynamicObject> rules = QueryServiceHelper.query(ENTITY, "ids", mine.toArray());
        if (rules.isEmpty()) {
            return null;
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject rule : rules) {
            if (rule.get("ids") instanceof Collection) {
                ((Collection<?>) rule.get("ids")).forEach(id -> ids.add(((Number) id).longValue()));
            }
        }
        String creator = params == null ? null : (String) params.get("creator_id");
        if (creator != null) {
            QueryServiceHelper.query(entity, "id", new QFilter(creator, "=", user).toArray()).forEach(row -> ids.add(row.getLong("id")));
        }
        return ids;
    }
}
