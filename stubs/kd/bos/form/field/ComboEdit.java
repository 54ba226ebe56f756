// Stand-in for the host platform's drop-down field (kd.bos): the items it offers are reported.
package kd.bos.form.field;

import kd.bos.entity.property.ComboProp;

import java.util.Collections;
import java.util.List;

import kd.bos.runner.HostLog;

public class ComboEdit extends FieldEdit {

    /** The drop-down property of the field. */
    @Override
    public ComboProp getProperty() {
        return (ComboProp) super.getProperty();
    }

    public void setComboItems(List<ComboItem> items) {
        HostLog.add(getKey() + " items: " + (items == null ? Collections.emptyList() : items));
    }
}
