/*
 * Moves settings between a JSON string kept in RemoteConfigStore and that store's individually
 * typed entries. Loading parses the JSON into a key-to-string map, and applyValues writes each
 * recognised key as an int, boolean or string entry. Exporting goes the other way: it serialises
 * every value from RemoteConfigManager, then applies the same map. Removal clears the entries
 * listed in RemoteConfigKeys both as entries and inside the stored JSON.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log
import org.json.JSONObject

class SettingsJsonStore {

    /**
     * Obtains both singletons at construction and discards the returned instances.
     */
    init {
        AnimationSettings.getInstance()
        RemoteConfigKeys.getInstance()
    }

    fun loadSettings() {
        val raw = RemoteConfigStore().getRemoteConfigJson()
        try {
            val json = JSONObject(raw)
            val keys = json.keys()
            // Every key is read before anything is applied, so one failing key sends the whole
            // load to the catch and no value is applied.
            val values = keys.asSequence().associateWith { key ->
                json.getString(key)
            }
            applyValues(values)
        } catch (e: Exception) {
            Log.e("making json implementation failed")
        }
    }

    fun removeSettingsKeys() {
        val store = RemoteConfigStore()
        for(item in RemoteConfigKeys.getInstance().getEntries()) {
            store.remove(item)
        }
        // The JSON is read only after the individual entries are removed, so if it fails to parse,
        // those entries stay removed while the JSON is left unchanged.
        val raw = RemoteConfigStore().getRemoteConfigJson()
        val json = try {
            JSONObject(raw)
        } catch (e: Exception) {
            Log.e("making json implementation failed")
            return
        }
        for(item in RemoteConfigKeys.getInstance().getEntries()) {
            json.remove(item.name)
        }
        val modified = json.toString()
        store.setRemoteConfigJson(modified)
    }

    /**
     * Only names registered in ListRegistry are applied, and absent or unparsable values are
     * skipped. For example, "12" is stored for an int column but "12.5" is not, and a boolean
     * column takes only exactly "true" or "false", not "True".
     */
    fun applyValues(values: Map<String, String>) {
        for(item in ListRegistry.intColumns) {
            val textValue = values[item.name] ?: continue
            val intValue = textValue.toIntOrNull() ?: continue
            RemoteConfigStore().put(item, intValue)
        }
        for (item in ListRegistry.booleanColumns) {
            val textValue = values[item.name] ?: continue
            val boolValue = textValue.toBooleanStrictOrNull() ?: continue
            RemoteConfigStore().put(item, boolValue)
        }
        for (item in ListRegistry.stringColumns) {
            val textValue = values[item.name] ?: continue
            RemoteConfigStore().put(item, textValue)
        }
    }

    fun exportSettings() {
        val all = RemoteConfigManager.getInstance().getAllValues()
        val json = JSONObject(all).toString()
        RemoteConfigStore().setRemoteConfigJson(json)
        // Entries are rewritten from the same map that was just saved as JSON, so both forms hold
        // matching values for registered names.
        applyValues(all)
    }

}
