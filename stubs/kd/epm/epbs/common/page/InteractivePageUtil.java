// Stand-in for the base module's embedded page helper (kd.epm.epbs): the page ids of the forms a page
// shows inside itself, kept in its page cache by form id.
package kd.epm.epbs.common.page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.MemoryStore;

public class InteractivePageUtil {

    private static final String KEY = "epbs_interactive_pages_";

    /** The cached page ids of the form. */
    public static List<String> getPageId(IPageCache pageCache, String formId) {
        String ids = pageCache.get(KEY + formId);
        return ids == null || ids.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(ids.split(",")));
    }

    /** A new page id for the form, cached alone. */
    public static String getPageIdAndCache(IPageCache pageCache, String formId) {
        return getPageIdAndCache(pageCache, formId, false);
    }

    /** A new page id for the form, cached (after the others, or alone when not appending). */
    public static String getPageIdAndCache(IPageCache pageCache, String formId, boolean append) {
        String pageId = formId + "_" + MemoryStore.newId();
        List<String> ids = append ? getPageId(pageCache, formId) : new ArrayList<>();
        ids.add(pageId);
        pageCache.put(KEY + formId, String.join(",", ids));
        return pageId;
    }

    /** Closes the form's embedded pages and forgets their ids. */
    public static void closePage(IFormView view, String formId) {
        for (String pageId : getPageId(view.getPageCache(), formId)) {
            IFormView page = view.getView(pageId);
            if (page != null) {
                page.close();
            }
        }
        view.getPageCache().put(KEY + formId, "");
    }
}
