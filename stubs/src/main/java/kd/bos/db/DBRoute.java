// Stand-in for the host platform: a database route (one in-memory store serves every route).
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
