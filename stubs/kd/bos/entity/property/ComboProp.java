// Stand-in for the host platform's drop-down property (kd.bos): a value picked from its items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.ComboItem;

public class ComboProp extends DynamicProperty {

    private final List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
