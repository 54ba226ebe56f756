// Stand-in for the host platform's tree node (kd.bos): id, parent id, texts, data, a type and children.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode {

    private String id;

    private String parentid;

    private String text;

    private String longText;

    private List<TreeNode> children = new ArrayList<>();

    private Object data;

    private String type;

    private boolean isOpened;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    /** Hands each node below this one to the action, depth first, down to the given depth. */
    public void iterate(int depth, Consumer<TreeNode> action) {
        if (depth <= 0) {
            return;
        }
        for (TreeNode child : children) {
            action.accept(child);
            child.iterate(depth - 1, action);
        }
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    /** Whether the node shows its children. */
    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongText() {
        return longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    /** This node or the descendant with the id, else null. */
    public TreeNode getTreeNode(String id) {
        if (id != null && id.equals(this.id)) {
            return this;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TreeNode && id != null && id.equals(((TreeNode) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
