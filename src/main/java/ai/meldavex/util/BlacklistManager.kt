/*
 * Holds server-sent rules that say which events and attributes to block, and keeps them in the
 * shared preferences file named by LocalStorage so they last across restarts. Construction reloads
 * the stored JSON into memory. updateAndSave then replaces both the in-memory rules and the stored
 * copy from a configuration response. A response with no blacklist object clears the rules and
 * removes the stored entry.
 */
package ai.meldavex.util

import android.content.Context

import org.json.JSONObject

open class BlacklistManager(
    var logger: Logger? = null,
    var context: Context? = null
) {

    companion object {
        const val KEY_ALL_ATTRIBUTES = "allAttributes"
        const val KEY_ALL_EVENTS = "allEvents"
        const val KEY_ATTRIBUTES = "attributes"
        const val KEY_BLACK_LIST = "blacklist"
        const val KEY_EVENTS = "events"
    }

    private var areAllAttributesBlacklisted = false

    private var areAllEventsBlacklisted = false

    private var blacklistedAttributes: List<String> = emptyList()

    private var blacklistedEvents: List<String> = emptyList()

    /**
     * Declared before the init block so it is set when load runs; it is resolved only once, so a
     * null context at construction makes load and save no-ops for this instance.
     */
    private val sharedPreferences = context?.getSharedPreferences(LocalStorage.PREFERENCES_NAME, Context.MODE_PRIVATE)

    init {
        load()
    }

    private fun load() {
        // A stored string that is not valid JSON is logged and leaves the defaults, with nothing
        // blacklisted.
        sharedPreferences?.getString(KEY_BLACK_LIST, null)?.let {
            try {
                update(JSONObject(it))
            } catch (throwable: Throwable) {
                logger?.e("Unable to load blacklist", throwable)
            }
        }
    }

    private fun save(blacklistJson: JSONObject?) {
        if (blacklistJson != null) {
            sharedPreferences?.edit()?.putString(KEY_BLACK_LIST, blacklistJson.toString())?.apply()
        } else {
            sharedPreferences?.edit()?.remove(KEY_BLACK_LIST)?.apply()
        }
    }

    private fun update(blacklistJson: JSONObject?) {
        if (blacklistJson != null) {
            // A flag counts only when its value is exactly 1, and a missing key reads as 0, so
            // {"allEvents":1} blocks every event while attributes still follow their list.
            areAllAttributesBlacklisted = blacklistJson.optInt(KEY_ALL_ATTRIBUTES) == 1
            areAllEventsBlacklisted = blacklistJson.optInt(KEY_ALL_EVENTS) == 1
            blacklistedAttributes = blacklistJson.optStringList(KEY_ATTRIBUTES)
            blacklistedEvents = blacklistJson.optStringList(KEY_EVENTS)
        } else {
            areAllAttributesBlacklisted = false
            areAllEventsBlacklisted = false
            blacklistedAttributes = emptyList()
            blacklistedEvents = emptyList()
        }
    }

    @Synchronized
    open fun areAllAttributesBlacklisted(): Boolean {
        return areAllAttributesBlacklisted
    }

    @Synchronized
    open fun areAllEventsBlacklisted(): Boolean {
        return areAllEventsBlacklisted
    }

    @Synchronized
    open fun getBlacklistedAttributes(): List<String> {
        return blacklistedAttributes
    }

    @Synchronized
    open fun getBlacklistedEvents(): List<String> {
        return blacklistedEvents
    }

    @Synchronized
    open fun isAttributeBlacklisted(attributeKey: String): Boolean {
        // The global flag wins over the list: with allAttributes set, any key returns true even
        // when the list is empty.
        return areAllAttributesBlacklisted || blacklistedAttributes.contains(attributeKey)
    }

    @Synchronized
    open fun isEventBlacklisted(eventKey: String): Boolean {
        return areAllEventsBlacklisted || blacklistedEvents.contains(eventKey)
    }

    @Synchronized
    open fun updateAndSave(configurationResponse: JSONObject) {
        configurationResponse.optJSONObject(KEY_BLACK_LIST).also { blacklistJson ->
            update(blacklistJson)
            save(blacklistJson)
        }
    }

}
