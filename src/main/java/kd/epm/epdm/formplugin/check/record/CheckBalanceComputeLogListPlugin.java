/*
 * Restricts the inherited balance compute log list to business type "2". Any biztype filter set by
 * the parent is removed first, so only one such condition remains.
 */
package kd.epm.epdm.formplugin.check.record;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epdm.formplugin.balance.EPMLBalanceComputeLogListPlugin;

public class CheckBalanceComputeLogListPlugin extends EPMLBalanceComputeLogListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().removeIf(filter -> "biztype".equals(filter.getProperty()));
        e.getQFilters().add(new QFilter("biztype", "=", "2"));
    }
}
