// Stand-in for the host platform's bill form show parameters (kd.bos): a form showing one stored row.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The status of the bill: the page's. */
    public kd.bos.bill.OperationStatus getBillStatus() {
        return getStatus();
    }
}
