// Stand-in for the base module's Excel helper (kd.epm.epbs): a file of a URL downloaded to the user.
package kd.epm.epbs.common.excelimport;

import kd.bos.form.IFormView;

public class POIUtils {

    public static void downloadFile(IFormView view, String url) {
        view.download(url);
    }
}
