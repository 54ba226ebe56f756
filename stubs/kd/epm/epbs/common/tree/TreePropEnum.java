// Stand-in for the base module's tree display settings (kd.epm.epbs).
package kd.epm.epbs.common.tree;

public enum TreePropEnum {
    TREEVIEW_RootVisible, DEFAULT_SELECT_ROOT, TREENODE_CanSelectRoot
}
