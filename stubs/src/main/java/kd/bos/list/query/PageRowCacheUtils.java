/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.list.query;

import kd.bos.list.BillList;
import kd.bos.standin.Pages;

public class PageRowCacheUtils {
    /** Drops the rows the list of that page holds, so it reads them again when next used. */
    public static void clearPageRowcache(String pageId, String listKey) {
        Object c = Pages.control(pageId, listKey);
        if (c instanceof BillList) {
            ((BillList) c).clearRows();
        }
    }
}
