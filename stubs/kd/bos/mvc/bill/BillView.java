// Stand-in for the host platform's bill page (kd.bos): the runner opens every page as a plain form page.
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {

    public BillView(FormShowParameter showParameter) {
        super(showParameter);
    }
}
