// Stand-in for the base module's search of a page's left tree (kd.epm.epbs): a search clicks the first
// node whose text holds the text; "searchbefore" and "searchnext" click the match before or after it
// (going round). The matches are kept in the page cache.
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

public interface LeftTreeSearch {

    IPageCache getPageCache();

    IFormView getView();

    default void leftSearch(TreeView treeView, String text) {
        List<String> matches = new ArrayList<>();
        collect(AbstractTreeBuilder.getRootWithCache(treeView), text, matches);
        getPageCache().put("leftTreeSearch_" + treeView.getKey(), String.join(",", matches));
        if (matches.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有找到匹配的节点。", "LeftTreeSearch_1", "epm-epbs-common"));
            return;
        }
        treeView.clickNode(matches.get(0));
    }

    default void leftSearchNext(TreeView treeView, String key) {
        String cached = getPageCache().get("leftTreeSearch_" + treeView.getKey());
        if (cached == null || cached.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先输入搜索内容。", "LeftTreeSearch_2", "epm-epbs-common"));
            return;
        }
        List<String> matches = Arrays.asList(cached.split(","));
        int at = matches.indexOf(treeView.getTreeState().getFocusNodeId());
        int next = "searchbefore".equals(key) ? at - 1 : at + 1;
        treeView.clickNode(matches.get((next + matches.size()) % matches.size()));
    }

    static void collect(TreeNode node, String text, List<String> matches) {
        if (node == null) {
            return;
        }
        if (node.getText() != null && node.getText().contains(text)) {
            matches.add(node.getId());
        }
        node.getChildren().forEach(child -> collect(child, text, matches));
    }
}
