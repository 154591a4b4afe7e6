// Stand-in for the host platform: the current request (a fixed current user; tests lock as another
// user through DataMutex.setHolder).
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private final long currUserId = 1_300_000_000_000_000_001L;

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
