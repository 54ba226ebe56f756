// Stand-in for the base module's tree search (kd.epm.epbs): each search clicks the next node after the
// focused one that matches the keyword, going round; when none matches a tip says so.
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public class TreeSearchHelper {

    private final TreeView treeView;

    private final String keyword;

    private BiPredicate<TreeNode, String> matchFunction = (node, k) -> node.getText().contains(k);

    public TreeSearchHelper(TreeView treeView, String keyword) {
        this.treeView = treeView;
        this.keyword = keyword;
    }

    public void setMatchFunction(BiPredicate<TreeNode, String> matchFunction) {
        this.matchFunction = matchFunction;
    }

    public void search() {
        TreeNode root = AbstractTreeBuilder.getRootWithCache(treeView);
        List<TreeNode> matches = new ArrayList<>();
        collect(root, matches);
        if (matches.isEmpty()) {
            treeView.getView().showTipNotification(ResManager.loadKDString("没有找到匹配的节点。", "TreeSearchHelper_1", "epm-epbs-common"));
            return;
        }
        String focusId = treeView.getTreeState().getFocusNodeId();
        TreeNode next = matches.get(0);
        for (int i = 0; i < matches.size(); i++) {
            if (matches.get(i).getId().equals(focusId)) {
                next = matches.get((i + 1) % matches.size());
            }
        }
        treeView.treeNodeClick(next.getParentid(), next.getId());
    }

    private void collect(TreeNode node, List<TreeNode> matches) {
        if (node == null) {
            return;
        }
        if (matchFunction.test(node, keyword)) {
            matches.add(node);
        }
        node.getChildren().forEach(child -> collect(child, matches));
    }
}
