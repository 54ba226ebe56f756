// Stand-in for the base module's entry of a dynamic page (kd.epm.epbs): an entry of a key with its elements
// (the columns of its grid, in order) and its grid's metadata.
package kd.epm.epbs.business.page.model.entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.control.EntryAp;
import kd.epm.epbs.business.page.model.Element;

public class DynamicEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    private final EntryAp entryAp = new EntryAp();

    private final List<Element> elements = new ArrayList<>();

    public DynamicEntry(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public EntryAp getEntryAp() {
        return entryAp;
    }

    public void addElement(Element element) {
        elements.add(element);
    }

    public List<Element> getElements() {
        return elements;
    }
}
