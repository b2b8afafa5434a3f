/*
 * Exposes the SDK's public entry points as static companion functions grouped into namespaces for
 * attributes, device, events and privacy, each forwarding to the single top-level mainManager.
 * Grow.start must run first: it builds a MainManager from a Configuration and stores it in
 * mainManager. Until then nearly every call logs an error through isInitialized and returns
 * without effect or with a fallback value. ConfigurationBuilder collects settings before start and
 * drops setter calls made afterwards. shutdown clears mainManager so that start can run again,
 * while reset keeps the running instance.
 */
package ai.meldavex

import ai.meldavex.attribute.AttributeManager
import ai.meldavex.attribute.AttributeType
import ai.meldavex.event.EventType
import ai.meldavex.util.LocalStorage
import ai.meldavex.util.Logger
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import java.util.Date

/**
 * The Grow SDK interface
 */
public interface Grow {

    /**
     * Attributes namespace
     */
    public class Attributes {

        public companion object {

            /**
             * Sets attribute value as a Boolean.
             * @this Attributes namespace.
             * @param key Name of attribute.
             * @param value Value of attribute.
             */
            @JvmStatic
            public fun setBoolean(key: String, value: Boolean?) {
                // A null value reaches saveAttributeAsync as null rather than being skipped, and
                // the type tag travels with the string form of the value.
                if (isInitialized().not()) return
                // Booleans are stored by toString, giving "true" or "false".
                mainManager?.attributeManager
                    ?.saveAttributeAsync(key, value?.toString(), AttributeType.BOOLEAN)
            }

            /**
             * Sets attribute value as a Date.
             * @this Attributes namespace.
             * @param key Name of attribute.
             * @param value Value of attribute.
             */
            @JvmStatic
            public fun setDate(key: String, value: Date?) {
                if (isInitialized().not()) return
                mainManager?.attributeManager
                    ?.saveAttributeAsync(key, value?.let {
                        // The date is formatted with AttributeManager.DATE_FORMAT; a null date
                        // skips the formatter and stays null.
                        AttributeManager.DATE_FORMAT.format(it)
                    }, AttributeType.DATE)
            }

            /**
             * Sets attribute value as a Number.
             * @this Attributes namespace.
             * @param key Name of attribute.
             * @param value Value of attribute.
             */
            @JvmStatic
            public fun setNumber(key: String, value: Number?) {
                if (isInitialized().not()) return
                // Any Number subtype is accepted and stored by toString, so an Int 3 becomes "3"
                // while a Double 3.0 becomes "3.0".
                mainManager?.attributeManager
                    ?.saveAttributeAsync(key, value?.toString(), AttributeType.NUMBER)
            }

            /**
             * Sets attribute value as a String.
             * @this Attributes namespace.
             * @param key Name of attribute.
             * @param value Value of attribute.
             */
            @JvmStatic
            public fun setString(key: String, value: String?) {
                if (isInitialized().not()) return
                // The string is passed on unchanged, including null.
                mainManager?.attributeManager
                    ?.saveAttributeAsync(key, value, AttributeType.STRING)
            }
        }
    }

    /**
     * Marker interface with no members; Grow.start expects the ai.meldavex.Configuration produced
     * by ConfigurationBuilder.build.
     */
    public interface Configuration

    /**
     * Collects settings starting from defaults, then build copies them into a Configuration. Each
     * setter returns this for chaining and stores its value only while the SDK is not started;
     * after start the value is dropped and an "already initialized" error is logged.
     */
    public class ConfigurationBuilder(internal val apiKey: String) {

        /**
         * Defaults apply when the matching setter is never called or is called after start.
         */
        private var configurationDomain: String = "valet.bryj.ai"
        private var urlProtocol: String = "https"
        private var isVerboseEnabled: Boolean = false
        private var isAnalyticsEnabledByDefault: Boolean = true
        private var appLinkDomains: Array<String>? = null
        private var notificationChannelName: String? = null
        /**
         * Null means test mode was never set, and build passes it on as null rather than false.
         */
        private var isTestModeEnabled: Boolean? = null
        private var keepLauncherActivity: Boolean = false
        /**
         * Optional sink for console messages paired with a Severity; it stays null unless
         * setOnConsoleLog is called before start.
         */
        private var onConsoleLog: ((String, Grow.Severity) -> Unit)? = null

        /**
         * Copies the current field values, so setter calls made after build do not change a
         * Configuration already built.
         */
        public fun build(): Configuration {
            // The fully qualified name selects the top-level class, because the simple name
            // Configuration here resolves to the nested Grow.Configuration interface.
            return ai.meldavex.Configuration(
                apiKey = apiKey,
                configurationDomain = configurationDomain,
                urlProtocol = urlProtocol,
                isVerboseEnabled = isVerboseEnabled,
                isAnalyticsEnabledByDefault = isAnalyticsEnabledByDefault,
                appLinkDomains = appLinkDomains,
                notificationChannelName = notificationChannelName,
                isTestModeEnabled = isTestModeEnabled,
                keepLauncherActivity = keepLauncherActivity,
                onConsoleLog = onConsoleLog,
            )
        }

        @Deprecated("Use setKeepLauncherActivity(Boolean) instead")
        public fun keepLauncherActivity(value: Boolean): ConfigurationBuilder {
            // Delegates so the deprecated name keeps the same not-yet-started check.
            return setKeepLauncherActivity(value)
        }

        public fun setAnalyticsEnabledByDefault(value: Boolean): ConfigurationBuilder {
            if (isNotInitialized()) this.isAnalyticsEnabledByDefault = value
            return this
        }

        public fun setAppLinkDomains(value: Array<String>): ConfigurationBuilder {
            // The array reference is stored as given, not copied.
            if (isNotInitialized()) this.appLinkDomains = value
            return this
        }

        public fun setConfigurationDomain(value: String): ConfigurationBuilder {
            if (isNotInitialized()) this.configurationDomain = value
            return this
        }

        public fun setIsTestModeEnabled(value: Boolean): ConfigurationBuilder {
            if (isNotInitialized()) this.isTestModeEnabled = value
            return this
        }

        public fun setIsVerboseEnabled(value: Boolean): ConfigurationBuilder {
            if (isNotInitialized()) this.isVerboseEnabled = value
            return this
        }

        public fun setKeepLauncherActivity(value: Boolean): ConfigurationBuilder {
            if (isNotInitialized()) this.keepLauncherActivity = value
            return this
        }

        public fun setNotificationChannelName(value: String): ConfigurationBuilder {
            if (isNotInitialized()) this.notificationChannelName = value
            return this
        }

        public fun setOnConsoleLog(
            callback: (String, Grow.Severity) -> Unit
        ): ConfigurationBuilder {
            if (isNotInitialized()) this.onConsoleLog = callback
            return this
        }

        public fun setUrlProtocol(value: String): ConfigurationBuilder {
            if (isNotInitialized()) this.urlProtocol = value
            return this
        }
    }

    /**
     * Device queries return a fallback when the SDK is not started: an empty deviceId, false for
     * both flags and a null userId.
     */
    public class Device {

        public companion object {

            public val deviceId: String
                /**
                 * The !! is reached only after isInitialized found mainManager non-null.
                 */
                @JvmStatic
                get() = if (isInitialized()) mainManager!!.getDeviceId() else ""

            public val notificationsAllowed: Boolean
                @JvmStatic
                get() = if (isInitialized())
                    mainManager!!.deviceInfoManager.getNotificationsAllowed()
                else
                    false

            public val analyticsEnabled: Boolean
                @JvmStatic
                get() = if (isInitialized())
                    mainManager!!.deviceInfoManager.analyticsEnabled
                else
                    false

            public val userId: String?
                @JvmStatic
                get() = if (isInitialized())
                    mainManager?.deviceInfoManager?.userId
                else
                    null

            @JvmStatic
            public fun onNewIntent(intent: Intent?) {
                // Forwards an activity intent to the push manager; before start the intent is
                // ignored.
                if (isInitialized()) mainManager?.pushManager?.onNewIntent(intent)
            }

            @JvmStatic
            public fun openNotificationSettingsIfNeeded() {
                if (isInitialized()) mainManager?.deviceInfoManager?.openNotificationSettingsIfNeeded()
            }

            @JvmStatic
            public fun pauseInAppDisplaying() {
                // pauseDisplaying and resumeDisplaying on the in-app controller are reached
                // through this pair; each is a no-op before start.
                if (isInitialized()) mainManager?.inAppController?.pauseDisplaying()
            }

            @JvmStatic
            public fun processFirebaseMessage(message: RemoteMessage) {
                // Passes a Firebase message received by the host app to the push manager; ignored
                // before start.
                if (isInitialized()) mainManager?.pushManager?.processFirebaseMessage(message)
            }

            @JvmStatic
            public fun requestNotificationAuthorization(callback: (Boolean) -> Unit) {
                if (isInitialized()) {
                    // Before start the callback is never invoked, so a caller waiting on it gets
                    // no answer.
                    mainManager!!.requestNotificationAuthorization(callback)
                }
            }

            @JvmStatic
            public fun resumeInAppDisplaying() {
                if (isInitialized()) mainManager?.inAppController?.resumeDisplaying()
            }

            @JvmStatic
            public fun setAnalyticsEnabled(value: Boolean) {
                if (isInitialized()) mainManager?.deviceInfoManager?.setAnalyticsEnabled(value)
            }

            @JvmStatic
            public fun setFirebasePushToken(value: String) {
                if (isInitialized()) mainManager?.deviceInfoManager?.setFirebasePushToken(value)
            }

            @JvmStatic
            public fun setUserId(value: String?) {
                if (isInitialized()) mainManager?.deviceInfoManager?.setUserId(value)
            }

            @JvmStatic
            public fun update() {
                if (isInitialized()) mainManager!!.deviceInfoManager.setInternalInfoAsync()
            }
        }
    }

    /**
     * Custom events go through an Event builder, while locations go straight to the event manager.
     */
    public class Events {

        public class Custom {

            public companion object {

                @JvmStatic
                public fun create(name: String): Event {
                    // When the SDK is not started the given name is dropped and an Event with an
                    // empty name is returned, so chained put and send calls still run against a
                    // real object.
                    return if (isInitialized())
                        ai.meldavex.event.Event(name, EventType.CUSTOM)
                    else
                        ai.meldavex.event.Event("", EventType.CUSTOM)
                }

                @JvmStatic
                public fun send(name: String) {
                    // Shortcut for an event with no properties: create and send at once.
                    create(name).send()
                }
            }
        }

        public interface Event {

            /**
             * put returns the Event so several properties can be chained before a single send.
             */
            public fun put(key: String, value: String): Event

            public fun send()
        }

        public class Location {

            public companion object {

                @JvmStatic
                public fun send(location: android.location.Location) {
                    if (isInitialized()) mainManager?.eventManager?.sendLocation(location)
                }
            }
        }
    }

    /**
     * The three privacy requests are sent through the event manager, while setTrackingAllowed
     * changes device info; all are ignored before start.
     */
    public class Privacy {

        public companion object {

            @JvmStatic
            public fun requestToCollectData() {
                if (isInitialized()) mainManager?.eventManager?.sendPrivacyCollect()
            }

            @JvmStatic
            public fun requestToEraseData() {
                if (isInitialized()) mainManager?.eventManager?.sendPrivacyErase()
            }

            @JvmStatic
            public fun requestToRemoveAccount() {
                if (isInitialized()) mainManager?.eventManager?.sendPrivacyRemove()
            }

            @JvmStatic
            public fun setTrackingAllowed(value: Boolean) {
                if (isInitialized()) mainManager?.deviceInfoManager?.setTrackingAllowed(value)
            }
        }
    }

    /**
     * Levels passed to the onConsoleLog callback, declared from least to most severe.
     */
    public enum class Severity {

        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    public companion object {

        @JvmStatic
        public fun start(context: Context, configuration: Configuration) {
            // Only the application context is kept, so an Activity passed in is not retained. The
            // cast needs the object returned by ConfigurationBuilder.build; any other
            // Grow.Configuration implementation throws ClassCastException. A second start while a
            // manager exists logs an error and keeps the first instance.
            if (isNotInitialized()) mainManager = MainManager(
                context.applicationContext,
                configuration as ai.meldavex.Configuration,
                context.getSharedPreferences(LocalStorage.PREFERENCES_NAME, Context.MODE_PRIVATE)
            )
        }

        /**
         * Returns true when no manager exists; used by start and the builder setters, and logs an
         * error only in the already-started case.
         */
        private fun isNotInitialized(): Boolean {
            if (mainManager != null) {
                Log.e(Logger.tag, "Grow SDK is already initialized")
                return false
            }
            return true
        }

        /**
         * Guard used by nearly every public call; it logs an error each time it fails, so each
         * call made before start leaves one log line.
         */
        internal fun isInitialized(): Boolean {
            if (mainManager == null) {
                Log.e(Logger.tag, "Grow SDK is not initialized")
                return false
            }
            return true
        }

        public fun reset() {
            // reset acts on the running manager and keeps it, unlike shutdown.
            if (isInitialized()) mainManager?.reset()
        }

        public fun shutdown() {
            if (isInitialized()) {
                // The manager is shut down before the reference is cleared; once mainManager is
                // null, isInitialized fails again and start may create a new instance.
                mainManager?.shutdown()
                mainManager = null
            }
        }
    }
}

// Running SDK instance; null until Grow.start is called and again after shutdown.
internal var mainManager: MainManager? = null
