// Stand-in for the host platform's field control metadata (kd.bos): the field it edits and how.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {

    private Field<?> field;

    private boolean showTitle;

    public void setField(Field<?> field) {
        this.field = field;
    }

    /**
     * Here this, setLock and setFieldStyle drop their value; the platform's FieldAp stores each.
     */
    public void setFireUpdEvt(boolean fireUpdEvt) {
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setLock(String lock) {
    }

    public void setFieldStyle(int fieldStyle) {
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (field != null) {
            control.put("mustinput", field.isMustInput());
        }
        return control;
    }
}
