// Stand-in for the base module's app helper (kd.epm.epbs).
package kd.epm.epbs.common.util;

import kd.bos.form.IFormView;

public class AppUtils {

    /** The app the page was opened in. */
    public static String getAppPkId(IFormView view) {
        return view.getFormShowParameter().getAppId();
    }
}
