// Stand-in for the host platform's form metadata (kd.bos): its controls and its entity (the form's own number).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {

    private final String number;

    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(String number) {
        this.number = number;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public String getEntityId() {
        return number;
    }
}
