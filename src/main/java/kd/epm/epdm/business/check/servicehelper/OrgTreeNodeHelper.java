package kd.epm.epdm.business.check.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epdm.business.check.model.orgstruct.MemberTreeNode;

/**
 * The org tree of the check pages: a node per member (its data the member's number), hung under its
 * parent member; the one top member is the root, several hang under a root node of id 0.
 */
public class OrgTreeNodeHelper {

    /** The tree of the members, or null when there are none. */
    public static TreeNode buildTreeNode(Map<Long, MemberTreeNode> members, ShowTypeEnum showType) {
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (MemberTreeNode member : members.values()) {
            String text = showType == ShowTypeEnum.NAME ? member.getName() : member.getNumber() + " " + member.getName();
            TreeNode node = new TreeNode(String.valueOf(member.getParentId()), String.valueOf(member.getId()), text);
            node.setData(member.getNumber());
            nodes.put(node.getId(), node);
        }
        List<TreeNode> tops = new ArrayList<>();
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent == null || parent == node) {
                tops.add(node);
            } else {
                parent.addChild(node);
            }
        }
        if (tops.size() == 1) {
            return tops.get(0);
        }
        if (tops.isEmpty()) {
            return null;
        }
        TreeNode root = new TreeNode("", "0", ResManager.loadKDString("全部", "OrgTreeNodeHelper_1", "epm-epdm-business"));
        tops.forEach(top -> {
            top.setParentid(root.getId());
            root.addChild(top);
        });
        return root;
    }
}
