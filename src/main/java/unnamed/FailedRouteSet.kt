/*
 * Remembers failed routes in insertion order. Each method synchronizes on the instance, so adds,
 * removes and lookups do not interleave, and adding a route twice keeps one entry.
 */
package unnamed

class FailedRouteSet {
    private val failedRoutes: MutableSet<Route> =
        LinkedHashSet()

    @Synchronized
    fun removeFailedRoute(route: Route) {
        failedRoutes.remove(route)
    }

    @Synchronized
    fun addFailedRoute(failedRoute: Route) {
        failedRoutes.add(failedRoute)
    }

    @Synchronized
    fun isFailedRoute(route: Route): Boolean {
        return failedRoutes.contains(route)
    }
}
