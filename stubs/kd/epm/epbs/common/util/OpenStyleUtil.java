// Stand-in for the base module's open style helper (kd.epm.epbs): a form opened in a new main tab of the app.
package kd.epm.epbs.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OpenStyleUtil {

    public static void setRightOpenStyle4MainNewTabPage(FormShowParameter parameter, IFormView view, String appId) {
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setAppId(appId);
    }
}
