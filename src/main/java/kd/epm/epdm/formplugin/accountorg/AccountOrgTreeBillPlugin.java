/*
 * Shows account organizations as a tree beside a list. The list is filtered to the focused node
 * and its descendants, and queryDirectsub gives that node plus its direct children. The tree and
 * the list both sort by level, then sequence, then id. The up and down buttons go through the base
 * class's move check, which calls doUpAndDownCatalog to swap sequences and uses the error* methods
 * for its messages.
 */
package kd.epm.epdm.formplugin.accountorg;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epdm.business.accountorg.AccountOrgHelper;
import kd.epm.epdm.common.util.LongUtil;
import kd.epm.epdm.formplugin.AbstractTreeBillPlugin;

public class AccountOrgTreeBillPlugin extends AbstractTreeBillPlugin {
    /**
     * Shared ordering: setTreeContext applies it to the tree and setBillListOrderBy applies it to
     * the list, so both show siblings in the same order.
     */
    private static final String OrderBy = "level,sequence,id";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "btn_up":
            case "btn_down":
                // If the move check returns false, the platform operation is cancelled.
                boolean result = upAndDownCatalog(Objects.equals(operateKey, "btn_up"));
                args.setCancel(!result);
                break;
        }
    }

    @Override
    public SimpleDynamicTreeBuilder getTreeBuilder(DynamicTreeContext context) {
        // 根据不同实体定制界面样式；
        return new AccountOrgTreeBuilder<>(context);
    }

    /**
     * 制定树基础实体
     */
    @Override
    public String getTreeBaseEntityId() {
        // The tree's base entity is the bill's own entity, so the tree and the list read the same
        // organizations.
        return this.getBillEntityType().getName();
    }

    /**
     * 重写过虑条件
     * 只显示焦点节点及其所有下级
     */
    @Override
    public void setFilter(List<QFilter> qFilters, String nodeId) {
        String entityName = this.getTreeBaseEntityId();
        //获取单据所有子节点包括本身
        Set<Long> ids = queryAllSonOfFocusNode(entityName,nodeId);
        // Only ids returned for the focus node pass the list filter.
        qFilters.add(new QFilter("id", "in", ids));
    }

    /**
     * 查询单据的直接下级，第一层向下展开
     */
    @Override
    public Set<Long> queryDirectsub(String entityName, String focusNodeId) {
        Long pid = LongUtil.toLong(focusNodeId);
        Set<Long> ids = AccountOrgHelper.get().queryChildrenIds(Sets.newHashSet(pid));
        // The focus node itself is added to its children; for example, focus 10 with children 11
        // and 12 gives {10, 11, 12}. Only one level down is included.
        ids.add(pid);
        return ids;
    }
    @Override
    public void setTreeContext(DynamicTreeContext context) {
        super.setTreeContext(context);
        context.setOrderby(OrderBy);
    }

    @Override
    public void setBillListOrderBy() {
        this.getBillList().setOrderBy(OrderBy);
    }
    @Override
    public void doUpAndDownCatalog(String selectNodeId, String swapNodeId, List<TreeNode> brothers, TreeNode parentNode) {
        // Swaps the sequence values of the selected node and the node it trades places with; the
        // siblings are passed along with them.
        AccountOrgHelper.get().swapSeq(getTreeBaseEntityId(),IDUtils.toLong(selectNodeId),IDUtils.toLong(swapNodeId),brothers);
    }

    @Override
    public String errorCheckCatalog() {
        // Text for the base class's move checks, loaded by key from the epm-epml-formplugin
        // resources so it can be translated.
        return ResManager.loadKDString("请选择一个组织。", "AccountOrgTreeBillPlugin_1",
                "epm-epml-formplugin");
    }

    @Override
    public String errorUpDown() {
        return ResManager.loadKDString("该组织的父节点只有一个下级节点，不能上移下移。", "AccountOrgTreeBillPlugin_2",
                "epm-epml-formplugin");
    }

    @Override
    public String errorUp() {
        return ResManager.loadKDString("该组织已是当前父节点的最顶层，不能上移。", "AccountOrgTreeBillPlugin_3",
                "epm-epml-formplugin");
    }

    @Override
    public String errorDown() {
        return ResManager.loadKDString("该组织已是当前父节点的最下层，不能下移。", "AccountOrgTreeBillPlugin_4",
                "epm-epml-formplugin");
    }
}
