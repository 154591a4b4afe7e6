// Stand-in for the host platform: data locks, held in a static table keyed by entity and data id.
// A lock request is a map with "dataObjId", "entityKey" (and optional "groupId", "operationKey",
// "isStrict", "callSource"). The owner of a lock is the current holder: the current user's id, or
// the holder set with setHolder (a test can lock as "another user"). A lock held by another owner
// refuses the request; the same owner may require it again. Locks stay until released (close()
// does not release them).
package kd.bos.mutex;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

public class DataMutex implements AutoCloseable {
    private static final Map<String, String> LOCKS = new HashMap<>();
    private static String holder;

    public static DataMutex create() {
        return new DataMutex();
    }

    /** dataObjId -> true when locked for the current holder, false when held by someone else. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        for (Map<String, Object> r : requests) {
            out.put(String.valueOf(r.get("dataObjId")), require(r));
        }
        return out;
    }

    /** dataObjId -> true when the current holder's lock was released. */
    public Map<String, Boolean> batchrelease(List<Map<String, Object>> requests) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        for (Map<String, Object> r : requests) {
            out.put(String.valueOf(r.get("dataObjId")), release(r));
        }
        return out;
    }

    public boolean require(Map<String, Object> request) {
        return require(String.valueOf(request.get("entityKey")), String.valueOf(request.get("dataObjId")));
    }

    public boolean release(Map<String, Object> request) {
        return release(String.valueOf(request.get("entityKey")), String.valueOf(request.get("dataObjId")));
    }

    public boolean require(String entityKey, String dataObjId) {
        synchronized (LOCKS) {
            String key = entityKey + "#" + dataObjId;
            String owner = LOCKS.get(key);
            if (owner != null && !owner.equals(currentHolder())) {
                return false;
            }
            LOCKS.put(key, currentHolder());
            return true;
        }
    }

    public boolean release(String entityKey, String dataObjId) {
        synchronized (LOCKS) {
            String key = entityKey + "#" + dataObjId;
            if (currentHolder().equals(LOCKS.get(key))) {
                LOCKS.remove(key);
                return true;
            }
            return false;
        }
    }

    @Override
    public void close() {
    }

    // ---- stand-in controls ----

    /** Who owns new locks: the given holder, or (null) the current user. */
    public static void setHolder(String newHolder) {
        synchronized (LOCKS) {
            holder = newHolder;
        }
    }

    public static String currentHolder() {
        synchronized (LOCKS) {
            return holder != null ? holder : String.valueOf(RequestContext.getOrCreate().getCurrUserId());
        }
    }

    /** The owner of the lock on the data, or null. */
    public static String lockOwner(String entityKey, Object dataObjId) {
        synchronized (LOCKS) {
            return LOCKS.get(entityKey + "#" + dataObjId);
        }
    }

    /** Drops every lock and the holder override. */
    public static void resetAll() {
        synchronized (LOCKS) {
            LOCKS.clear();
            holder = null;
        }
    }
}
