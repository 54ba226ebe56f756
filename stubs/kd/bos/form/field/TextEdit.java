// Stand-in for the host platform's text field editor (kd.bos).
package kd.bos.form.field;

public class TextEdit extends FieldEdit {

    public void setModel(kd.bos.entity.datamodel.IDataModel model) {
    }

    public void setDraggable(boolean draggable) {
    }

    public void setDroppable(boolean droppable) {
    }
}
