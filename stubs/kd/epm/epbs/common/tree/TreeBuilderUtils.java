// Stand-in for the base module's tree helpers (kd.epm.epbs): the text a node shows, and nodes grouped by
// parent id hung into a tree under a builder's root.
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.entity.tree.TreeNode;
import kd.epm.epbs.common.enums.ShowTypeEnum;

public class TreeBuilderUtils {

    public static String getShowText(ShowTypeEnum showType, Row row) {
        return showType == ShowTypeEnum.NUMNAME ? row.getString("number") + " " + row.getString("name") : row.getString("name");
    }

    /**
     * Hangs the nodes, grouped by parent id, under their parents, in the order of the groups (the groups so
     * hung leave the map); a node whose parent is not among the nodes hangs from the builder's root, if it
     * has one.
     */
    public static void recursionTree(Map<String, List<TreeNode>> map, SimpleDynamicTreeBuilder<?> builder) {
        List<TreeNode> nodes = new ArrayList<>();
        map.values().forEach(nodes::addAll);
        Set<String> ids = new HashSet<>();
        nodes.forEach(node -> ids.add(node.getId()));
        map.keySet().removeIf(ids::contains);
        hang(nodes, builder.getRoot());
    }

    /** Hangs the nodes, in order, under their parents among them, else under the root (none: they stay apart). */
    static void hang(List<TreeNode> nodes, TreeNode root) {
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        nodes.forEach(node -> byId.put(node.getId(), node));
        for (TreeNode node : nodes) {
            TreeNode parent = byId.get(node.getParentid());
            if (parent == null || parent == node) {
                if (root == null) {
                    continue;
                }
                parent = root;
                node.setParentid(root.getId());
            }
            parent.addChild(node);
        }
    }
}
