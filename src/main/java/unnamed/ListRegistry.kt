/*
 * Holds three mutable column lists, one each for int, string and boolean columns, shared by every
 * caller through the companion.
 */
package unnamed

abstract class ListRegistry {
    companion object {
        val intColumns: MutableList<StorageColumn> = ArrayList()

        val stringColumns: MutableList<StorageColumn> = ArrayList()

        val booleanColumns: MutableList<StorageColumn> = ArrayList()
    }
}
