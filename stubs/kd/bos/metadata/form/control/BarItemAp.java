// Stand-in for the host platform's toolbar button metadata (kd.bos): key, name and drop-down items;
// the control made of it is the metadata a toolbar takes.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.DropdownItem;

public class BarItemAp {

    private String key;

    private String id;

    private LocaleString name;

    private int operationStyle;

    private final List<DropdownItem> dropdownItems = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setOperationStyle(int operationStyle) {
        this.operationStyle = operationStyle;
    }

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }

    /** The button as control metadata: key, name and its items (key: title). */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("name", name == null ? null : name.getLocaleValue());
        control.put("items", dropdownItems.stream().collect(Collectors.toMap(DropdownItem::getKey,
                item -> item.getTitle() == null ? "" : item.getTitle().getLocaleValue(), (a, b) -> a, LinkedHashMap::new)));
        return control;
    }
}
