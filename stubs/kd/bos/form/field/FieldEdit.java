// Stand-in for the host platform's field editor control (kd.bos). Whether a field must be filled is checked
// by the browser, so it is not kept here.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public void setMustInput(boolean mustInput) {
    }
}
