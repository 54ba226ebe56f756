// Stand-in for the host platform's form status (kd.bos).
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;

    /** The status's number (new 0, edit 1, view 2). */
    public int getValue() {
        return ordinal();
    }
}
