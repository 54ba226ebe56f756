// Stand-in for the host platform's list plug-in base (kd.bos): list columns, filters, data provider,
// packaging, links and selection.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;

/**
 * Every event hook here is empty until a subclass overrides it; the focus row and selected rows
 * are read from the BillList control found under BillList.KEY.
 */
public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void setFilter(SetFilterEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void beforePackageData(BeforePackageDataEvent e) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void listRowClick(ListRowClickEvent evt) {
    }

    /** The id of the list row with the focus. */
    public Object getFocusRowPkId() {
        return ((BillList) getControl(BillList.KEY)).getFocusRowPkId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((BillList) getControl(BillList.KEY)).getSelectedRows();
    }
}
