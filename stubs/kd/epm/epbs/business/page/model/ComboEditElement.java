// Stand-in for the base module's element of a dynamic page holding a value picked from a drop-down
// (kd.epm.epbs): its items (value and caption) and whether it must be filled.
package kd.epm.epbs.business.page.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.ComboItem;

public class ComboEditElement extends Element {

    private static final long serialVersionUID = 1L;

    /** The items: value to caption. */
    private final Map<String, String> items = new LinkedHashMap<>();

    private boolean mustinput;

    public ComboEditElement() {
    }

    public ComboEditElement(String key, String caption, List<ComboItem> comboItems) {
        setKey(key);
        setCaption(caption);
        for (ComboItem item : comboItems == null ? new ArrayList<ComboItem>() : comboItems) {
            items.put(item.getValue(), item.getCaption() == null ? null : item.getCaption().getLocaleValue());
        }
    }

    @Override
    public String getType() {
        return "combo";
    }

    public Map<String, String> getItems() {
        return items;
    }

    public void setMustinput(boolean mustinput) {
        this.mustinput = mustinput;
    }
}
