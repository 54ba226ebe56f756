// Stand-in for the host platform's basedata field editor (kd.bos), also of a multi-basedata field: its F7
// opens a list of the base entity (of a field of the form or of an entry), after the listeners have shaped
// or cancelled it, and the controller metadata.json names for the base entity ("controller") has filtered it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.AbstractBasedataController;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Whether the F7 opens from its button (the user's F7 here always does, rather than a lookup of typed text). */
    public boolean isF7Click() {
        return true;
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
            String controller = MetadataServiceHelper.exists(list.getBillFormId())
                    ? MetadataServiceHelper.section("entities").getJSONObject(list.getBillFormId()).getString("controller") : null;
            if (controller != null) {
                try {
                    ((AbstractBasedataController) Class.forName(controller).newInstance()).buildBaseDataCoreFilter(new BaseDataCustomControllerEvent(this, list));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("cannot create controller " + controller, e);
                }
            }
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
