// Stand-in for the base module's model of a dynamic page (kd.epm.epbs): the entries a plug-in builds at run
// time, each with its elements. A DynamicPage keeps it in its page's cache (setPage); updatePage has the
// page take it in at once: the host asks the page's plug-ins for its entity type again (the form's own with
// the page's entries), and each entry's grid gets its columns (shown as the grid's metadata).
package kd.epm.epbs.business.page.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.epm.epbs.business.page.model.entry.DynamicEntry;

public class Page implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<DynamicEntry> entries = new ArrayList<>();

    public void addEntry(DynamicEntry entry) {
        entries.add(entry);
    }

    public List<DynamicEntry> getEntries() {
        return entries;
    }

    /** The entry of the key, or null. */
    public DynamicEntry getEntry(String key) {
        return entries.stream().filter(entry -> entry.getKey().equals(key)).findFirst().orElse(null);
    }

    /** The element of the key in any entry, or null. */
    public Element getElement(String key) {
        return entries.stream().flatMap(entry -> entry.getElements().stream()).filter(element -> key.equals(element.getKey())).findFirst().orElse(null);
    }

    public void updatePage(IFormView view) {
        if (view instanceof FormView) {
            ((FormView) view).reloadEntityType();
        }
        for (DynamicEntry entry : entries) {
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("showSeq", entry.getEntryAp().isShowSeq());
            metadata.put("columns", entry.getElements().stream().map(Element::getKey).collect(Collectors.toList()));
            view.updateControlMetadata(entry.getKey(), metadata);
        }
    }
}
