// Stand-in for the host platform's session of pages (kd.bos): the pages opened, by page id (the last one
// opened under an id).
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new HashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** A page opens. */
    public synchronized void put(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public synchronized IFormView getView(String pageId) {
        return views.get(pageId);
    }
}
