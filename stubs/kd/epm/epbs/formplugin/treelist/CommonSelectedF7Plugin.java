// Stand-in for the base module's selection list with a tree (kd.epm.epbs): the rows of the listed entity,
// its tree (treeviewap, by parent) built when the page opens; OK (btnok) returns the rows selected, as the
// columns of an authorisation set when the page is one's (IAuthSetF7Plugin), which also filters the list.
package kd.epm.epbs.formplugin.treelist;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.MemoryStore;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.formplugin.permission.data.authset.IAuthSetF7Plugin;

public abstract class CommonSelectedF7Plugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicTreeContext context = new DynamicTreeContext(((ListShowParameter) getView().getFormShowParameter()).getBillFormId());
        context.setSelectFields("id,number,name,parent");
        new SimpleDynamicTreeBuilder<>(context).buildTree(getView().getControl("treeviewap"));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (this instanceof IAuthSetF7Plugin) {
            ((IAuthSetF7Plugin) this).setAuthSetQFilter(D.x(getView().getFormShowParameter().getCustomParam("isDefaultSet")), e);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        String entity = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
        for (ListSelectedRow selected : getSelectedRows()) {
            ListSelectedRow row = new ListSelectedRow(selected.getPrimaryKeyValue(), selected.getNumber());
            row.setName((String) MemoryStore.find(entity, selected.getPrimaryKeyValue()).get("name"));
            rows.add(row);
        }
        if (rows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据。", "CommonSelectedF7Plugin_1", "epm-epbs-formplugin"));
            return;
        }
        getView().returnDataToParent(this instanceof IAuthSetF7Plugin ? ((IAuthSetF7Plugin) this).formatAuthSetRecord(rows) : rows);
        getView().close();
    }
}
