/*
 * Builds and manages the left organization tree for a check page. It reads the selected check
 * scenario, accounting period and org structure plan, queries the effective members and builds
 * them into a tree. It shows that tree, caches the root in the page cache and keeps the selected
 * node id under a second page-cache key. getRootNode and getSelectedNode read back the tree that
 * initLeftTree caches, and getOrgList expands a chosen node into id and name pairs for a range.
 * Implementers supply the page cache, model, view and the three selections.
 */
package kd.epm.epdm.formplugin.check;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.member.f7.F7TreeUtils;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.check.model.orgstruct.MemberTreeNode;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.servicehelper.OrgStructPlanHelper;
import kd.epm.epdm.business.check.servicehelper.OrgTreeNodeHelper;

public interface ICheckOrgTreePage extends LeftTreeSearch {

    /**
     * Page-cache key holding the id of the selected tree node; getSelectNodeId, setSelectNode and
     * clearSelectNode are the only members here that touch it.
     */
    String ENTITY_ACTIVE_ID = "entityActiveId";
    /**
     * Default control key of the tree view; getOrgTreeKey returns it, so overriding that method
     * points every tree operation here at another control.
     */
    String TREEVIEW_ENTITY = "treeviewap";

    /**
     * 页面缓存
     */
    IPageCache getPageCache();

    /**
     * 属性画面模型
     */
    IDataModel getModel();

    /**
     * 页面view
     */
    IFormView getView();

    /**
     * 体系
     */
    OrgStructPlan getOrgStructPlan();

    /**
     * 对账情景
     */
    Pair<Long, String> getScenario();

    /**
     * 会计期间
     */
    Pair<Long, String> getPeriod();

    /**
     * 初始左树
     */
    default boolean initLeftTree(boolean isShowMsg, ShowTypeEnum typeEnum) {

        // 先清空已有数据
        this.getOrgTreeView().deleteAllNodes();
        // Overwrites the cached tree with null together with clearing the visible nodes, so every
        // early return below leaves no stale tree for getRootNode or getSelectedNode.
        F7TreeUtils.cacheTreeNodeData(getPageCache(), getEntityTreeNodeCacheKey(), null);

        // Each of the scenario, scene and period checks returns false, and the tip is shown only
        // when isShowMsg is true.
        if (this.getScenario() == null) {
            if (isShowMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择对账情景。", "AbstractCheckListPlugin_4",
                    "epm-epml-formplugin", new Object[] {}));
            }

            return false;
        }

        // The scenario's p1 is passed as the scene id; a scenario whose scene info can no longer
        // be loaded gets the same message as no scenario at all.
        SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(this.getScenario().p1);
        if (sceneInfo == null) {
            if (isShowMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择对账情景。", "AbstractCheckListPlugin_4",
                        "epm-epml-formplugin", new Object[] {}));
            }

            return false;
        }

        if (this.getPeriod() == null) {
            if (isShowMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择会计期间。", "AbstractCheckListPlugin_8",
                        "epm-epml-formplugin", new Object[] {}));
            }

            return false;
        }

        OrgStructPlan orgStruct = this.getOrgStructPlan();
        // The period is already known to be non-null here; with no org structure plan the tree
        // stays empty and the method still returns true.
        if (orgStruct != null && this.getPeriod() != null) {
            Map<String, Pair<String, String>> periodMap = OrgStructPlanHelper.getPeriodMapping(orgStruct);
            // The period is looked up in the plan's mapping by its p2 string; both parts of the
            // mapped pair must be non-empty, otherwise the selection is cleared and the tip is
            // shown even when isShowMsg is false.
            Pair<String, String> yearPeriodPair = periodMap.get(this.getPeriod().p2);
            if (yearPeriodPair == null || StringUtils.isEmpty(yearPeriodPair.p1) || StringUtils.isEmpty(yearPeriodPair.p2)) {
                this.clearSelectNode();
                this.getView().showTipNotification(ResManager.loadKDString("会计期间无法解析出具体财年期间，请检查期间映射配置。",
                        "AbstractCheckListPlugin_10", "epm-epml-formplugin", new Object[] {}));
                return false;
            }
            Map<Long, MemberTreeNode> orgMembers = OrgStructPlanHelper.queryEffectiveMembers(orgStruct, yearPeriodPair.p1, yearPeriodPair.p2, "R");
            // A null or empty member map clears the selection and returns false, with the tip only
            // when isShowMsg is true.
            if (orgMembers == null || orgMembers.isEmpty()) {
                this.clearSelectNode();
                if (isShowMsg) {
                    this.getView().showTipNotification(ResManager.loadKDString("无目标体系有读权限的组织。", "AbstractCheckListPlugin_11",
                        "epm-epml-formplugin", new Object[] {}));
                }
                return false;
            }
            TreeNode treeNode = OrgTreeNodeHelper.buildTreeNode(orgMembers, typeEnum);
            // A null tree returns false with no message, whatever isShowMsg is.
            if (treeNode == null) {
                this.clearSelectNode();
                F7TreeUtils.cacheTreeNodeData(this.getPageCache(), getEntityTreeNodeCacheKey(), null);
                return false;
            }

            // The root is cached before any selection is made, so getSelectedNode resolves the
            // stored id against this same tree.
            F7TreeUtils.cacheTreeNodeData(this.getPageCache(), getEntityTreeNodeCacheKey(), treeNode);
            TreeView treeView = this.getOrgTreeView();
            treeView.addNode(treeNode);
            treeView.expand(treeNode.getId());

            // A tree with only a root always gets the root focused and stored as the selection.
            if (treeNode.getChildren() == null || treeNode.getChildren().isEmpty()) {
                // 只有根节点时直接选中根节点
                treeView.focusNode(treeNode);
                this.setSelectNode(treeNode.getId());
            } else {
                // Otherwise the stored selection is kept if its id still exists in the new tree;
                // if, say, a period change removes that org, the id is not found and the root is
                // selected instead. A restored node's id is already in the cache, so setSelectNode
                // is not called on that path.
                String cache = this.getSelectNodeId();
                boolean flag = true;
                if (StringUtils.isNotBlank(cache)) {
                    TreeNode cacheNode = treeNode.getTreeNode(cache);
                    if (cacheNode != null) {
                        treeView.expand(cacheNode.getId());
                        treeView.focusNode(cacheNode);
                    } else {
                        flag = false;
                    }
                } else {
                    flag = false;
                }

                if (!flag) {
                    treeView.focusNode(treeNode);
                    treeView.expand(treeNode.getId());
                    this.setSelectNode(treeNode.getId());
                }
            }
        }

        return true;
    }

    /**
     * Turns orgNode and part of its subtree, chosen by range, into pairs of the node id converted
     * to Long and the node data as text, with null data giving "". A null node gives an empty list
     * and an unknown or null range throws.
     */
    default List<Pair<Long, String>> getOrgList(TreeNode orgNode, RangeEnum range) {

        List<Pair<Long, String>> result = new ArrayList<>(16);

        if (orgNode == null) {
            return result;
        }

        // ONLY yields just the node itself.
        if (range == RangeEnum.ONLY) {
            result.add(Pair.onePair(IDUtils.toLong2(orgNode.getId()), orgNode.getData() == null ? "" : orgNode.getData().toString()));
        } else if (range == RangeEnum.ALL_DETAIL) {
            // ALL_DETAIL walks depth-first with a stack and collects only leaves, so the node
            // itself is included only when it has no children. For A with children B (leaf) and C
            // (child D), B then C are pushed, C pops first and D is collected before B, giving D,
            // B.
            Deque<TreeNode> stack = new ArrayDeque<>();
            stack.push(orgNode);
            while (!stack.isEmpty()) {
                TreeNode treeNode = stack.pop();
                if (CollectionUtils.isEmpty(treeNode.getChildren())) {
                    result.add(Pair.onePair(IDUtils.toLong2(treeNode.getId()), treeNode.getData() == null ? "" : treeNode.getData().toString()));
                } else {
                    treeNode.getChildren().forEach(stack::push);
                }
            }
        } else if (range == RangeEnum.DIRECTSUB) {
            // DIRECTSUB yields the node and its immediate children, not grandchildren.
            result.add(Pair.onePair(IDUtils.toLong2(orgNode.getId()), orgNode.getData() == null ? "" : orgNode.getData().toString()));
            if (CollectionUtils.isNotEmpty(orgNode.getChildren())) {
                orgNode.getChildren().forEach(treeNode -> result.add(Pair.onePair(IDUtils.toLong2(treeNode.getId()), treeNode.getData() == null ? "" : treeNode.getData().toString())));
            }
        } else if (range == RangeEnum.ALL) {
            // ALL yields the node and every descendant. Each child is added when its parent is
            // popped, and only children with children of their own are pushed, so each node is
            // added once: for A{B, C{D}} the order is A, B, C, D.
            Deque<TreeNode> stack = new ArrayDeque<>();
            stack.push(orgNode);
            result.add(Pair.onePair(IDUtils.toLong2(orgNode.getId()), orgNode.getData() == null ? "" : orgNode.getData().toString()));
            while (!stack.isEmpty()) {
                TreeNode treeNode = stack.pop();
                if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                    treeNode.getChildren().forEach(t -> {
                        result.add(Pair.onePair(IDUtils.toLong2(t.getId()), t.getData() == null ? "" : t.getData().toString()));
                        if (CollectionUtils.isNotEmpty(t.getChildren())) {
                            stack.push(t);
                        }
                    });
                }
            }
        } else {
            throw new KDBizException("unsupport RangeEnum");
        }

        return result;
    }

    default TreeNode getRootNode() {
        return F7TreeUtils.getCacheTreeNodeData(this.getPageCache(), getEntityTreeNodeCacheKey());
    }

    /**
     * Returns null when no tree is cached; otherwise the stored selection id is resolved inside
     * the cached tree.
     */
    default TreeNode getSelectedNode() {
        TreeNode treeNode = F7TreeUtils.getCacheTreeNodeData(this.getPageCache(), getEntityTreeNodeCacheKey());
        if (treeNode == null) {
            return null;
        }

        return treeNode.getTreeNode(this.getSelectNodeId());
    }

    default void clearSelectNode() {
        this.getPageCache().remove(ENTITY_ACTIVE_ID);
    }

    default String getSelectNodeId() {
        return this.getPageCache().get(ENTITY_ACTIVE_ID);
    }

    default void setSelectNode(String nodeId) {
        this.getPageCache().put(ENTITY_ACTIVE_ID, nodeId);
    }

    /**
     * Key under which the built tree is cached, derived from the tree view that getOrgTreeView
     * returns.
     */
    default String getEntityTreeNodeCacheKey() {
        return AbstractTreeBuilder.treeNodeCacheKey(this.getOrgTreeView());
    }

    default String getOrgTreeKey() {
        return TREEVIEW_ENTITY;
    }

    default TreeView getOrgTreeView() {
        return this.getView().getControl(getOrgTreeKey());
    }
}
