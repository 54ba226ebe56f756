package kd.epm.epdm.common.spread.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A cell of the server's copy of a sheet: its place, value, whether it was changed, and the objects
 * the plug-ins keep on it (a row's id, a column's sign).
 */
public class Cell implements Serializable {

    private static final long serialVersionUID = 1L;

    private int row;

    private int col;

    private Object value;

    private boolean changeVal;

    private Map<String, Object> userObject;

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setChangeVal(boolean changeVal) {
        this.changeVal = changeVal;
    }

    public Object getUserObject(String key) {
        return userObject == null ? null : userObject.get(key);
    }

    public Object getUserObject(String key, Object defaultValue) {
        Object value = getUserObject(key);
        return value == null ? defaultValue : value;
    }

    public void setUserObject(String key, Object value) {
        if (userObject == null) {
            userObject = new HashMap<>(4);
        }
        userObject.put(key, value);
    }

    public void removeUserObject(String key) {
        if (userObject != null) {
            userObject.remove(key);
        }
    }

    /** Moves the cell by the rows and columns given. */
    public void shift(int rows, int cols) {
        this.row += rows;
        this.col += cols;
    }
}
