// Stand-in for the base module's data permission helper (kd.epm.epbs): the nodes of a tree list the user
// may use: the rows of the context's tree (its entity, filters and order) whose ids the context's handler
// grants (all when it grants every row), and the rows above them, grouped by parent id.
package kd.epm.epbs.business.permission.data.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.service.BizDataPermService;
import kd.epm.epbs.common.tree.DynamicTreeContext;

public class BizDataPermHelper {

    /**
     * The filter of the list rows the user may use within the catalogs: category in them, and, where the
     * context's handler narrows the rows, id in those it grants.
     */
    public static PermQFilter getRightListsQfilterWithCatalog(BizTreeListPermContext context, Set<Long> catalogIds) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("category", "in", catalogIds);
        Collection<Long> granted = BizDataPermService.INSTANCE.getBizRecords(context, null);
        return new PermQFilter(granted == null ? filter : filter.and(new kd.bos.orm.query.QFilter("id", "in", granted)));
    }

    /** A filter of the rows granted. */
    public static class PermQFilter {

        private final kd.bos.orm.query.QFilter qFilter;

        public PermQFilter(kd.bos.orm.query.QFilter qFilter) {
            this.qFilter = qFilter;
        }

        public kd.bos.orm.query.QFilter qFilter() {
            return qFilter;
        }
    }

    public static Map<String, List<TreeNode>> createTreeNode(BizTreeListPermContext context) {
        DynamicTreeContext tree = context.getDynamicTreeContext();
        Map<String, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(tree.getEntityName(), tree.getSelectFields(), tree.getqFilters(), tree.getOrderby())) {
            rows.put(row.getString("id"), row);
        }
        Collection<Long> granted = BizDataPermService.INSTANCE.getBizRecords(context, null);
        Set<String> kept = new HashSet<>();
        for (DynamicObject row : rows.values()) {
            if (granted == null || granted.contains(row.getLong("id"))) {
                for (DynamicObject up = row; up != null && kept.add(up.getString("id")); up = rows.get(up.getString("parent"))) {
                    // the row and the rows above it
                }
            }
        }
        Map<String, List<TreeNode>> nodes = new LinkedHashMap<>();
        for (DynamicObject row : rows.values()) {
            if (kept.contains(row.getString("id"))) {
                Map<String, Object> data = new LinkedHashMap<>(row.values());
                nodes.computeIfAbsent(row.getString("parent"), k -> new ArrayList<>()).add(new TreeNode(row.getString("parent"), row.getString("id"), row.getString("name"), data));
            }
        }
        return nodes;
    }
}
