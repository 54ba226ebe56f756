// Stand-in for the base module's control helper (kd.epm.epbs): listens to the F7 of basedata fields.
package kd.epm.epbs.common.util.control;

import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class EpbsControlUtils {

    public static void addF7SelectListener(IFormView view, BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            ((BasedataEdit) view.getControl(key)).addBeforeF7SelectListener(listener);
        }
    }
}
