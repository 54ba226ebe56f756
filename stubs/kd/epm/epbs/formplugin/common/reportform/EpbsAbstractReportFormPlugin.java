// Stand-in for the base module's report form plug-in base (kd.epm.epbs): a report page with the user
// memory of its key field and F7 listening.
package kd.epm.epbs.formplugin.common.reportform;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.epm.epbs.formplugin.IUserMemoryPlugin;

public abstract class EpbsAbstractReportFormPlugin extends AbstractReportFormPlugin implements IUserMemoryPlugin, BeforeF7SelectListener {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IUserMemoryPlugin.super.propertyChanged(e);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent event) {
        super.clientCallBack(event);
        if (KEY_CHANGED.equals(event.getName())) {
            afterUserMemoryKeyChanged();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }
}
