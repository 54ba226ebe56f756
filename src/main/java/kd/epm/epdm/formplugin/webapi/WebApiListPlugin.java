/*
 * Limits a tree list to records whose source_app is "epm" and intercepts the "new_epm" operation,
 * opening the web api bill itself and cancelling the platform's handling.
 */
package kd.epm.epdm.formplugin.webapi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.form.FormOpener;

public class WebApiListPlugin extends AbstractTreeListPlugin {


    @Override
    public void setFilter(SetFilterEvent e) {
        // Clearing first drops any custom filters already on the event, so the source_app filter
        // is the only custom one left.
        e.getCustomQFilters().clear();
        e.getCustomQFilters().add(new QFilter("source_app", "=", "epm"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate oper = (AbstractOperate) args.getSource();
        String key = oper.getOperateKey();
        if ("new_epm".equals(key)) {
            Map<String, Object> params = new HashMap<>();

            // open the web api bill in a new tab instead of the default new operation
            FormOpener.showTabBill(this, "epdm_apic_webapi", null, params, null);
            // Cancelling stops the platform's own handling of new_epm from running after the tab
            // opens.
            args.setCancel(Boolean.TRUE);
        }
    }
}
