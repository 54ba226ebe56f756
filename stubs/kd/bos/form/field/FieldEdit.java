// Stand-in for the host platform's field editor control (kd.bos).
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
}
