/*
 * Maps relative file paths to content ids in a concurrent map. Registering a path again overwrites
 * its id, and getPaths returns a copy of the keys.
 */
package unnamed

import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap

class ContentIdIndex {
    var contentIdByPath = ConcurrentHashMap<String, String>()

    fun register(contentId: String, relativeFilePath: String) {
        contentIdByPath[relativeFilePath] = contentId
    }

    fun getPaths(): Set<String> {
        return LinkedHashSet(contentIdByPath.keys)
    }

    fun clear() {
        contentIdByPath.clear()
    }
}
