// Stand-in for the host platform's control style metadata (kd.bos): nothing is drawn here.
package kd.bos.metadata.form;

public class Style {
}
