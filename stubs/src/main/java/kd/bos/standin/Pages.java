/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Internal: the open views and the page caches, by page id. */
public final class Pages {
    private static final Map<String, Map<String, String>> CACHES = new HashMap<String, Map<String, String>>();
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<String, FormView>();
    private static long counter;

    private Pages() {
    }

    public static synchronized Map<String, String> cache(String pageId) {
        Map<String, String> c = CACHES.get(pageId);
        if (c == null) {
            c = new HashMap<String, String>();
            CACHES.put(pageId, c);
        }
        return c;
    }

    public static synchronized String newPageId(String formId) {
        return formId + "-" + (++counter);
    }

    static synchronized void register(FormView view) { VIEWS.put(view.getPageId(), view); }

    public static synchronized FormView view(String pageId) { return VIEWS.get(pageId); }

    /** The control of that page's view, or null. */
    public static Object control(String pageId, String key) {
        FormView v = view(pageId);
        return v == null ? null : v.getControl(key);
    }

    static synchronized void reset() {
        CACHES.clear();
        VIEWS.clear();
    }
}
