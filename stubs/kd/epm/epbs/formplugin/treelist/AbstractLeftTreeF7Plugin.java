// Stand-in for the base module's left tree of a tree-and-entry selection page (kd.epm.epbs): when the page
// opens, the tree (treeviewap) is built from the context the plug-in gives, by the builder it gives.
package kd.epm.epbs.formplugin.treelist;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;

public abstract class AbstractLeftTreeF7Plugin<T extends TreeListF7Context> extends AbstractFormPlugin {

    protected abstract T getDynamicTreeContext();

    protected abstract AbstractTreeBuilder getTreeBuilder(T context);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getTreeBuilder(getDynamicTreeContext()).buildTree(getView().getControl("treeviewap"));
    }
}
