/*
 * Stand-in for the platform's database route. Every route points at the one embedded H2 database
 * that DB opens, so the route name is not kept.
 */
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
