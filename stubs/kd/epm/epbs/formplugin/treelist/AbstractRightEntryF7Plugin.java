// Stand-in for the base module's right entry of a tree-and-entry selection page (kd.epm.epbs): a click on a
// node of the left tree (treeviewap) fills the entry (entryentity) with the node's rows; OK (btnok) returns
// the rows selected in the entry, each as the plug-in makes it (one only, unless several may be picked).
package kd.epm.epbs.formplugin.treelist;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractRightEntryF7Plugin<V> extends AbstractFormPlugin implements TreeNodeClickListener {

    protected abstract void initEntryData(String nodeId);

    protected abstract V newF7SelectVO(DynamicObject row);

    protected boolean isMultiSelect() {
        return true;
    }

    @Override
    public void initialize() {
        super.initialize();
        ((TreeView) getView().getControl("treeviewap")).addTreeNodeClickListener(this);
        addClickListeners("btnok");
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        getModel().deleteEntryData("entryentity");
        initEntryData((String) evt.getNodeId());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        int[] rows = ((EntryGrid) getView().getControl("entryentity")).getSelectRows();
        if (rows.length == 0 || rows.length > 1 && !isMultiSelect()) {
            getView().showTipNotification(rows.length == 0 ? ResManager.loadKDString("请选择数据。", "AbstractRightEntryF7Plugin_1", "epm-epbs-formplugin")
                    : ResManager.loadKDString("只能选择一条数据。", "AbstractRightEntryF7Plugin_2", "epm-epbs-formplugin"));
            return;
        }
        List<V> selected = new ArrayList<>();
        for (int row : rows) {
            selected.add(newF7SelectVO(getModel().getEntryRowEntity("entryentity", row)));
        }
        getView().returnDataToParent(selected);
        getView().close();
    }
}
