// Stand-in for the base module's plug-in functions contract (kd.epm.epbs): the plug-in and its page, a
// value set on its model, and the licence check of the app before a page opens (the licence service
// stand-in refuses every check, so the page does not open).
package kd.epm.epbs.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public interface EpbsBaseFunction {

    IFormView getView();

    default AbstractFormPlugin getPlugin() {
        return (AbstractFormPlugin) this;
    }

    default void setValue(String key, Object value) {
        getView().getModel().setValue(key, value);
    }

    /** The page opens only when the app's licence holds. */
    default void licenseCheck(PreOpenFormEventArgs e) {
        if (!LicenseServiceHelper.checkLicenseModules("PRO_EPDM").getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("没有数据管理的许可，不能使用此功能。", "EpbsBaseFunction_1", "epm-epbs-formplugin"));
        }
    }
}
