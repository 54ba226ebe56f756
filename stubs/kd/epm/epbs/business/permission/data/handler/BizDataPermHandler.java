// Stand-in for the base module's contract of an app's handler of data permissions on a tree list
// (kd.epm.epbs): the ids of the rows the user may use, or null when every row.
package kd.epm.epbs.business.permission.data.handler;

import java.util.Collection;

import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;

public interface BizDataPermHandler {

    Collection<Long> getBizRecords(BizTreeListPermContext context);
}
