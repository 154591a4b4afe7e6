/*
 * Locks the documents behind the rows of an impact grid (component lists for "A", process plans for
 * "B") and releases exactly the locks it took.
 */
package kd.mmc.pdm.common.bom.ecoplatform;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OrderMutexLockUtils {

    private OrderMutexLockUtils() {
    }

    /** Fills successIdMaps with the ids locked; returns what could not be locked (empty: all). */
    public static String addAllLocks(List<Map<String, Object>> rows, Map<String, Set<Long>> successIdMaps,
            String billType) {
        throw new UnsupportedOperationException("[impact] not yet");
    }

    public static void clearAllLocks(Map<String, Set<Long>> successIdMaps, String billType) {
        throw new UnsupportedOperationException("[impact] not yet");
    }
}
