// Stand-in for the host platform's tree list plug-in base (kd.bos): a list plug-in of a list with a tree.
package kd.bos.list.plugin;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
}
