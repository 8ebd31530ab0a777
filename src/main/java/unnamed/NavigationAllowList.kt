package unnamed

/**
 * The hosts the store WebView may navigate to (remote config "webViewNavigationAllowedList"):
 * entries separated by commas or white space, each a host ("store.example", which also admits its
 * subdomains) optionally followed by a path prefix ("store.example/store/"). Other URLs open in the
 * external browser (CustomStoreWebView). An empty list sets no limit.
 */
class NavigationAllowList(list: String?) {

    private class Entry(val host: String, val pathPrefix: String)

    private val entries: List<Entry> = list.orEmpty()
        .split(',', ' ', '\n', '\t', '\r')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { entry ->
            val slash = entry.indexOf('/')
            if (slash < 0) Entry(entry.lowercase(), "") else Entry(entry.substring(0, slash).lowercase(), entry.substring(slash))
        }

    fun isAllowed(host: String?, path: String?): Boolean {
        if (entries.isEmpty()) return true
        val targetHost = host?.lowercase() ?: return false
        val targetPath = if (path.isNullOrEmpty()) "/" else path
        return entries.any { entry ->
            (targetHost == entry.host || targetHost.endsWith("." + entry.host)) &&
                targetPath.startsWith(entry.pathPrefix)
        }
    }
}
