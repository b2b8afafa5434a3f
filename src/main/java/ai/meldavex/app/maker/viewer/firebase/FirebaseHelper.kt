/*
 * Sends the viewer's analytics events to Firebase Analytics. Each log method gives its event a
 * fixed name and a parameter map, and passes both to logEvent, which packs them into a Bundle.
 * Until initialize stores the instance, every event is discarded.
 */
package ai.meldavex.app.maker.viewer.firebase

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Logs the viewer's analytics events to Firebase Analytics once initialize has run.
 */
object FirebaseHelper {
    /**
     * Stays null until initialize runs, and logEvent checks it on every call.
     */
    private var analytics: FirebaseAnalytics? = null

    fun initialize(context: Context) {
        // Events logged before this call are not queued, so any that come earlier are lost.
        analytics = FirebaseAnalytics.getInstance(context)
    }

    fun logConfigurationLoaded(configVersion: Int, configUrl: String) {
        logEvent("configuration_loaded", mapOf("config_version" to configVersion, "config_url" to configUrl))
    }

    fun logCacheClear(cacheType: String) {
        logEvent("cache_clear", mapOf("cache_type" to cacheType))
    }

    fun logConfigurationUpdate(oldVersion: Int, newVersion: Int) {
        // Both versions go as longs: an update from 3 to 4 gives old_version 3L and new_version
        // 4L.
        logEvent("configuration_update", mapOf("old_version" to oldVersion, "new_version" to newVersion))
    }

    fun logTabSwitch(tabTitle: String, tabIndex: Int) {
        logEvent("tab_switch", mapOf("tab_title" to tabTitle, "tab_index" to tabIndex))
    }

    /**
     * Analytics takes String, long and double parameters, so other values go as their text.
     */
    fun logEvent(name: String, params: Map<String, Any>) {
        val bundle = Bundle()
        // Example for configuration_loaded: config_version 7 is put as the long 7, and config_url
        // is put as a string. A Float is not a Double, so it goes as text.
        params.forEach { (key, value) ->
            when (value) {
                is Int, is Long -> bundle.putLong(key, value.toLong())
                is Double -> bundle.putDouble(key, value)
                else -> bundle.putString(key, value.toString())
            }
        }
        // With analytics still null, the bundle is built and then discarded.
        analytics?.logEvent(name, bundle)
    }
}
