/*
 * Locks the documents behind the rows of an impact grid (component lists pom_mftstock for "A",
 * process plans sfc_manftech for "B") through DataMutex and releases exactly the locks it took.
 * Rows whose document someone else holds get their lock flag (islock / islocksfc) set in place and
 * the document numbers are returned for the tip.
 */
package kd.mmc.pdm.common.bom.ecoplatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.mutex.DataMutex;

public final class OrderMutexLockUtils {

    private OrderMutexLockUtils() {
    }

    /** Fills successIdMaps (entity id -> ids) with the ids locked; returns the numbers it could not lock ("" when none). */
    public static String addAllLocks(List<Map<String, Object>> rows, Map<String, Set<Long>> successIdMaps,
            String billType) {
        if (rows == null || rows.isEmpty()) {
            return "";
        }
        boolean bom = "A".equals(billType);
        String idKey = bom ? "stockid" : "techidsfc";
        String noKey = bom ? "stockno" : "technosfc";
        String lockKey = bom ? "islock" : "islocksfc";
        Map<Long, String> numbers = new LinkedHashMap<Long, String>();
        for (Map<String, Object> row : rows) {
            Long id = PlatformUtils.getLongValue(row, idKey);
            if (!PlatformUtils.isNullLong(id)) {
                numbers.put(id, PlatformUtils.getStringValue(row, noKey));
            }
        }
        String entity = entityOf(billType);
        Map<String, Boolean> result;
        try (DataMutex mutex = DataMutex.create()) {
            result = mutex.batchrequire(requests(entity, numbers.keySet()));
        }
        Set<Long> locked = successIdMaps.get(entity) == null ? new HashSet<Long>() : successIdMaps.get(entity);
        StringBuilder failed = new StringBuilder();
        for (Map.Entry<Long, String> e : numbers.entrySet()) {
            if (Boolean.TRUE.equals(result.get(String.valueOf(e.getKey())))) {
                locked.add(e.getKey());
            } else {
                failed.append(failed.length() > 0 ? "、" : "").append(e.getValue());
            }
        }
        for (Map<String, Object> row : rows) {
            Long id = PlatformUtils.getLongValue(row, idKey);
            if (id != null && numbers.containsKey(id) && !locked.contains(id)) {
                row.put(lockKey, Boolean.TRUE);
            }
        }
        if (!locked.isEmpty()) {
            successIdMaps.put(entity, locked);
        }
        return failed.toString();
    }

    /** Releases the locks of the map (entity id -> ids), whatever billType says. */
    public static void clearAllLocks(Map<String, Set<Long>> successIdMaps, String billType) {
        if (successIdMaps == null || successIdMaps.isEmpty()) {
            return;
        }
        try (DataMutex mutex = DataMutex.create()) {
            for (Map.Entry<String, Set<Long>> e : successIdMaps.entrySet()) {
                mutex.batchrelease(requests(e.getKey(), e.getValue()));
            }
        }
    }

    private static String entityOf(String billType) {
        return "A".equals(billType) ? "pom_mftstock" : "sfc_manftech";
    }

    private static List<Map<String, Object>> requests(String entity, Set<Long> ids) {
        List<Map<String, Object>> requests = new ArrayList<Map<String, Object>>(ids.size());
        for (Long id : ids) {
            Map<String, Object> request = new HashMap<String, Object>(8);
            request.put("dataObjId", String.valueOf(id));
            request.put("groupId", "default_netctrl");
            request.put("entityKey", entity);
            request.put("operationKey", "modify");
            requests.add(request);
        }
        return requests;
    }
}
