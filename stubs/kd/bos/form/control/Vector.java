// Stand-in for the host platform's vector (icon) button (kd.bos).
package kd.bos.form.control;

public class Vector extends Control {
}
