// Stand-in for the host platform's entry column group metadata (kd.bos): the columns in it.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ControlAp;

public class EntryFieldGroupAp extends ControlAp<EntryFieldGroupAp> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
