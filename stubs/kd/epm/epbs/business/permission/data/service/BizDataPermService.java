// Stand-in for the base module's data permission service (kd.epm.epbs): asks the context's handler which
// rows the user may use (null: every row).
package kd.epm.epbs.business.permission.data.service;

import java.util.Collection;

import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;

public enum BizDataPermService {
    INSTANCE;

    /** The ids of the rows the user may use, or null when every row (the ids to check are not narrowed here). */
    public Collection<Long> getBizRecords(BizTreeListPermContext context, Collection<Long> ids) {
        return context.getHandler() == null ? null : context.getHandler().getBizRecords(context);
    }
}
