// Stand-in for the host platform's list view (kd.bos): the page of a list, which a plug-in can refresh.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {

    public ListView(FormShowParameter showParameter) {
        super(showParameter);
    }

    /** The rows selected in the list are no longer. */
    public void clearSelection() {
        ((BillList) getControl(BillList.KEY)).clearSelection();
    }

    /** The lists load again once the request ends. */
    public void refresh() {
        getControls().values().stream().filter(BillList.class::isInstance).forEach(list -> ((BillList) list).refresh());
    }
}
