/*
 * Picker that shows the quota category tree beside a list of quotas. The tree is built from every
 * epdm_quota_category record, ordered by id. The list always shows only QUOTA_STATUS_2 records.
 * When a tree node has focus, the list is further restricted to categories in that node's subtree,
 * the node itself included. A node click stores its id in the page cache under NODE_ID and
 * refreshes the list.
 */
package kd.epm.epdm.formplugin.quota;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.treelist.AbstractTreeListF7Plugin;
import kd.epm.epdm.business.quota.enums.QuotaStatusEnum;

public class QuotaTreeListF7Plugin extends AbstractTreeListF7Plugin {

    protected DynamicTreeContext getDynamicTreeContext() {
        DynamicTreeContext context = new DynamicTreeContext("epdm_quota_category");
        context.setSelectFields("id,number,name,parent");
        context.setOrderby("id");
        // A null filter means the tree loads every category.
        context.setqFilters(null);
        return context;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 构建过滤条件
        e.addCustomQFilter(new QFilter("status", "=", QuotaStatusEnum.QUOTA_STATUS_2.getCode()));
        // With no focused node, only the status filter applies and quotas in all categories show.
        String focusNodeId = this.getFocusNodeId();
        if (StringUtils.isNotEmpty(focusNodeId)) {
            Set<Long> ids = this.queryAllSonOfFocusNode("epdm_quota_category", focusNodeId);
            e.addCustomQFilter(new QFilter("category", "in", ids));
        }
    }

    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        this.getPageCache().put(NODE_ID, (String) nodeId);
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    protected Set<Long> queryAllSonOfFocusNode(String entityName, String focusNodeId) {
        // 查询当前所有子节点
        Long focusNode = D.l(focusNodeId);
        // The 1 = 1 filter matches every row, so all categories' id and parent are read and
        // grouped into a parent-to-children multimap.
        QFBuilder qfBuilder = new QFBuilder("1", "=", 1);
        DynamicObjectCollection query = QueryServiceHelper.query(entityName,
                "id,parent", qfBuilder.toArray());
        ListMultimap<Long, Long> multimap = ArrayListMultimap.create();
        for (DynamicObject dynamicObject : query) {
            long id = dynamicObject.getLong("id");
            long parentId = dynamicObject.getLong("parent");
            multimap.put(parentId, id);
        }
        Set<Long> ids = new HashSet<>(16);
        // Example: rows (10, parent 0), (11, parent 10) and (12, parent 11) with focus 10 give
        // {10, 11, 12}.
        findSonId(focusNode, multimap, ids);
        return ids;
    }

    private void findSonId(Long focusNode, ListMultimap<Long,Long> map, Set<Long> ids){
        // A false result from add means the node was already visited, which stops repeat visits
        // and endless recursion on a cycle.
        boolean add = ids.add(focusNode);
        if (!add) {
            return;
        }
        List<Long> list = map.get(focusNode);
        for (Long son : list) {
            findSonId(son, map, ids);
        }
    }
}
