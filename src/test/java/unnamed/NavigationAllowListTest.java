/*
 * Builds NavigationAllowList from a comma-separated string of hosts, each optionally followed by a
 * path prefix. It checks isAllowed(host, path) for exact hosts, subdomains and path prefixes.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The store WebView's navigation allow list: other hosts go to the external browser. */
public class NavigationAllowListTest {

    @Test
    public void allowsListedHostsSubdomainsAndPathPrefixesOnly() {
        // The first entry has no path, so any path passes on that host; the second allows only
        // paths under /animestore/ on its host.
        NavigationAllowList list = new NavigationAllowList("store.example, animestore.example/animestore/");
        assertTrue(list.isAllowed("store.example", "/store/auth"));
        assertTrue(list.isAllowed("sub.store.example", "/"));
        assertTrue(list.isAllowed("animestore.example", "/animestore/tp"));
        assertFalse(list.isAllowed("animestore.example", "/other"));
        // This host ends with store.example but is not a subdomain of it, so the match must fall
        // on a dot boundary.
        assertFalse(list.isAllowed("evilstore.example", "/"));
        assertFalse(list.isAllowed("other.example", "/store/auth"));
    }

    @Test
    public void emptyListSetsNoLimit() {
        // An empty list allows every host and path.
        assertTrue(new NavigationAllowList("").isAllowed("any.example", "/"));
    }
}
