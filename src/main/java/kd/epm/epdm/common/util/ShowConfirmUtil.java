package kd.epm.epdm.common.util;

import java.util.List;

import kd.bos.form.IFormView;

/**
 * Tips that tell the outcome of an action on several rows: a headline, then a line for each row it
 * did not take.
 */
public class ShowConfirmUtil {

    public static void showTipNotification(IFormView view, String headline, List<String> details) {
        StringBuilder text = new StringBuilder(headline);
        details.forEach(detail -> text.append('\n').append(detail));
        view.showTipNotification(text.toString());
    }
}
