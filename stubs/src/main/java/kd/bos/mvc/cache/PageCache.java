/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.mvc.cache;

import kd.bos.form.IPageCache;
import kd.bos.standin.Pages;

/** The page cache of a page id: the same entries as that page's view.getPageCache(). */
public class PageCache implements IPageCache {
    private final String pageId;

    public PageCache(String pageId) { this.pageId = pageId; }

    public String get(String key) { return Pages.cache(pageId).get(key); }

    public void put(String key, String value) { Pages.cache(pageId).put(key, value); }
}
