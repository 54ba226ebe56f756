// Stand-in for the base module's app helper (kd.epm.epbs).
package kd.epm.epbs.common.util;

import kd.bos.form.IFormView;

public class AppUtils {

    /** The numbers of the apps deployed (rows of bos_devp_app {number}). */
    public static java.util.Set<String> getAppNumsCache() {
        java.util.Set<String> apps = new java.util.HashSet<>();
        kd.bos.orm.MemoryStore.select("bos_devp_app", null, null).forEach(app -> apps.add((String) app.get("number")));
        return apps;
    }

    /** The app the page was opened in. */
    public static String getAppPkId(IFormView view) {
        return view.getFormShowParameter().getAppId();
    }
}
