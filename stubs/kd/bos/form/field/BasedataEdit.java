// Stand-in for the host platform's basedata field editor (kd.bos), also of a multi-basedata field: its F7
// opens a list of the base entity (of a field of the form or of an entry), after the listeners have shaped
// or cancelled it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The user opens the F7 of the field. */
    public void f7() {
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        Object property = getProperty();
        list.setBillFormId(property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId() : ((BasedataProp) property).getBaseEntityId());
        list.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, list);
        for (BeforeF7SelectListener listener : new ArrayList<>(listeners)) {
            listener.beforeF7Select(event);
        }
        if (!event.isCancel()) {
            list.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
            getView().showForm(list);
        }
    }

    /** Clicking the field opens its F7. */
    @Override
    public void click() {
        f7();
    }

    @Override
    public void resetListeners() {
        super.resetListeners();
        listeners.clear();
    }
}
