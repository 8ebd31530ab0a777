/*
 * Pairs a column name with its PreferenceKey and value class.
 */
package unnamed

import kotlin.reflect.KClass

class StorageColumn(
    val name: String,
    val storageKey: PreferenceKey,
    val type: KClass<*>
)
