// Stand-in for the host platform's basedata form show parameters (kd.bos): a form showing one stored
// row, opened with or without the right to change it.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {

    private boolean hasRight;

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
