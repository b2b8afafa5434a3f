/*
 * Stores device and user settings in the given SharedPreferences, and each property reads or
 * writes its own key on every access, with no cached copy. An unset analytics flag falls back to
 * the constructor default, other booleans to false, and strings to null. Logged users are kept as
 * one JSON string array that setUserHasBeenLogged decodes, extends and re-encodes.
 */
package ai.meldavex.device

import android.content.SharedPreferences
import kotlinx.serialization.json.Json

/**
 * analyticsEnabledDefault is read only while KEY_ANALYTICS_ENABLED has never been written.
 */
class DefaultsManager(private val analyticsEnabledDefault: Boolean, private val sharedPreferences: SharedPreferences) {
    companion object {
        const val KEY_ANALYTICS_ENABLED = "analyticsEnabledNew"

        const val KEY_USERS_WHICH_HAS_BEEN_LOGGED = "usersWhichHasBeenLogged"

        const val KEY_USER_ID = "userId"
        const val KEY_TRACKING_ALLOWED = "trackingAllowed"
        const val KEY_NOTIFICATIONS_ENABLED = "notificationsEnabled"

        const val KEY_POST_NOTIFICATIONS_REQUESTED = "postNotificationsRequested"
        const val KEY_PUSH_TOKEN = "pushToken"
        const val KEY_HAS_CRASHED = "hasCrashed"
    }

    /**
     * A missing key decodes the "[]" default to an empty list, so an id that was never recorded
     * yields false; a stored value that is not a JSON string array makes decodeFromString throw.
     */
    fun doesUserHasBeenLogged(userId: String): Boolean {
        return sharedPreferences.getString(KEY_USERS_WHICH_HAS_BEEN_LOGGED, "[]")?.let { loggedUsersJson ->
            val loggedUsers = Json.decodeFromString<MutableList<String>>(loggedUsersJson)
            loggedUsers.contains(userId)
        } ?: false
    }

    fun setUserHasBeenLogged(userId: String) {
        sharedPreferences.getString(KEY_USERS_WHICH_HAS_BEEN_LOGGED, "[]")?.let { loggedUsersJson ->
            val loggedUsers = Json.decodeFromString<MutableList<String>>(loggedUsersJson)
            // The id is added even when it is already present, so repeated calls leave repeats in
            // the stored array, and contains still matches them.
            loggedUsers.add(userId)
            sharedPreferences.edit().putString(KEY_USERS_WHICH_HAS_BEEN_LOGGED, Json.encodeToString(loggedUsers)).apply()
        }
    }

    var analyticsEnabled: Boolean
        get() = sharedPreferences.getBoolean(KEY_ANALYTICS_ENABLED, analyticsEnabledDefault)
        set(value) = sharedPreferences.edit().putBoolean(KEY_ANALYTICS_ENABLED, value).apply()

    var userId: String?
        get() = sharedPreferences.getString(KEY_USER_ID, null)
        set(value) = sharedPreferences.edit().putString(KEY_USER_ID, value).apply()

    var trackingAllowed: Boolean
        get() = sharedPreferences.getBoolean(KEY_TRACKING_ALLOWED, false)
        set(value) = sharedPreferences.edit().putBoolean(KEY_TRACKING_ALLOWED, value).apply()

    var pushToken: String?
        get() = sharedPreferences.getString(KEY_PUSH_TOKEN, null)
        set(value) = sharedPreferences.edit().putString(KEY_PUSH_TOKEN, value).apply()

    var hasCrashed: Boolean
        get() = sharedPreferences.getBoolean(KEY_HAS_CRASHED, false)
        set(value) {
            // commit writes synchronously, so the flag is stored before the setter returns, unlike
            // the apply calls in the other setters.
            sharedPreferences.edit().putBoolean(KEY_HAS_CRASHED, value).commit()
        }

    var notificationsEnabled: Boolean?
        get() {
            // contains tells a key that was never set, reported as null, apart from a stored
            // false.
            return if (sharedPreferences.contains(KEY_NOTIFICATIONS_ENABLED)) {
                sharedPreferences.getBoolean(KEY_NOTIFICATIONS_ENABLED, false)
            } else {
                null
            }
        }
        set(value) {
            // Assigning null is ignored, so once a value is stored this property cannot go back to
            // null.
            value?.let {
                sharedPreferences.edit().putBoolean(KEY_NOTIFICATIONS_ENABLED, value).apply()
            }
        }

    var postNotificationsPermissionHasAlreadyBeenRequested: Boolean
        get() = sharedPreferences.getBoolean(KEY_POST_NOTIFICATIONS_REQUESTED, false)
        set(value) = sharedPreferences.edit().putBoolean(KEY_POST_NOTIFICATIONS_REQUESTED, value).apply()
}
