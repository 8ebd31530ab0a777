package unnamed

/**
 * Process-wide lists shared through the companion; ArrayList has no synchronization of its own.
 */
abstract class ListRegistry {
    companion object {
        val entries: MutableList<Any> = ArrayList()

        val downloads: MutableList<Any> = ArrayList()

        val pending: MutableList<Any> = ArrayList()
    }
}
