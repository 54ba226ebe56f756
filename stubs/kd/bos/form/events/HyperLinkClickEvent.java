// Stand-in for the host platform's hyperlink click (kd.bos): a linked field of a list row.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {

    private final String fieldName;

    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName) {
        this(source, fieldName, -1);
    }

    /** A linked field of an entry grid's row (from 0). */
    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }
}
