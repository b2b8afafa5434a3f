/*
 * Keeps the active configuration in the private "config_viewer" preferences. The raw JSON and its
 * URL are stored and parsed again on each read. A list of known configurations is kept as one
 * delimited string. setCurrentConfiguration writes the current pair first, then appends the URL to
 * the known list if it is new.
 */
package ai.meldavex.app.maker.viewer

import android.content.Context
import android.content.SharedPreferences

class ConfigurationStore(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("config_viewer", Context.MODE_PRIVATE)

    fun getCurrentConfiguration(): ParsedConfiguration? {
        // Both keys must be present, and any parse failure returns null instead of propagating.
        val rawJson = prefs.getString(KEY_CURRENT_JSON, null) ?: return null
        val url = prefs.getString(KEY_LAST_URL, null) ?: return null
        return try {
            ConfigurationParser.parse(rawJson, url)
        } catch (e: Exception) {
            null
        }
    }

    fun setCurrentConfiguration(result: ParsedConfiguration, url: String) {
        prefs.edit()
            .putString(KEY_CURRENT_JSON, result.rawJson)
            .putString(KEY_LAST_URL, url)
            .apply()

        // When the URL is already known, the list is written back unchanged, so its name keeps the
        // version from the first save.
        val known = listKnownConfigurations().toMutableList()
        if (known.any { it.url == url }) {
            saveKnownConfigurations(known)
            return
        }
        // For example, configVersion 3 gives the name "Config 3".
        val name = "Config ${result.configuration.configVersion}"
        known.add(StoredConfigInfo(name = name, url = url))
        saveKnownConfigurations(known)
    }

    fun listKnownConfigurations(): List<StoredConfigInfo> {
        val raw = prefs.getString(KEY_KNOWN, null) ?: return emptyList()
        // Entries are split on '|' and fields on '^'. A name or url that contains '^' gives more
        // than two parts and is dropped, and a '|' inside a value splits the entry.
        return raw.split('|').mapNotNull { part ->
            val split = part.split('^')
            if (split.size == 2) StoredConfigInfo(split[0], split[1]) else null
        }
    }

    fun lastKnownUrl(): String? = prefs.getString(KEY_LAST_URL, null)

    private fun saveKnownConfigurations(list: List<StoredConfigInfo>) {
        val serialized = list.joinToString(separator = "|") { "${it.name}^${it.url}" }
        prefs.edit().putString(KEY_KNOWN, serialized).apply()
    }

    fun clear() {
        // Removes the current JSON, the last URL and the known list together.
        prefs.edit().clear().apply()
    }

    private companion object {
        private const val KEY_CURRENT_JSON = "current_config_json"
        private const val KEY_LAST_URL = "last_config_url"
        private const val KEY_KNOWN = "known_configs"
    }
}
