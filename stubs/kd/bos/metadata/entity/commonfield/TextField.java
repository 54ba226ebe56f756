// Stand-in for the host platform's text field metadata (kd.bos).
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<TextField> {

    public void setEditStyle(int editStyle) {
    }
}
