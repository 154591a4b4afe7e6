// Stand-in for the host platform: deletes stored data entities by pk.
package kd.bos.servicehelper.operation;

import kd.bos.standin.Store;

public class DeleteServiceHelper {
    /** The number of objects deleted. */
    public static int delete(String entityName, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            if (Store.delete(entityName, pk)) {
                n++;
            }
        }
        return n;
    }
}
