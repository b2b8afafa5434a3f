/*
 * Builds and connects the SDK's managers, then tracks app sessions from lifecycle and network
 * callbacks. The primary constructor takes every collaborator. The secondary one creates them all
 * from a context, configuration and shared preferences, passes cross-references by setter, starts
 * request-manager initialization and records whether the app was installed, updated or crashed.
 * Session state lives in the shared preferences under three keys: the last saved app version, the
 * time the app went to background and a flag for a pending launch event. Foreground changes
 * consume that state to send launch, foreground and background events and to refresh campaigns,
 * while a regained connection reschedules queued sends.
 */
package ai.meldavex

import ai.meldavex.attribute.AttributeManager
import ai.meldavex.campaign.CampaignManager
import ai.meldavex.campaign.LocalTriggerManager
import ai.meldavex.device.DeviceInfoManager
import ai.meldavex.device.RequestNotificationAuthorizationActivity
import ai.meldavex.event.CampaignEventManager
import ai.meldavex.event.EventManager
import ai.meldavex.grow.BuildConfig
import ai.meldavex.inapp.InAppController
import ai.meldavex.inapp.InAppDisplayer
import ai.meldavex.network.RequestManager
import ai.meldavex.network.RequestSender
import ai.meldavex.push.PushManager
import ai.meldavex.util.ActivityLifecycleMonitor
import ai.meldavex.util.BlacklistManager
import ai.meldavex.util.CrashHandler
import ai.meldavex.util.Logger
import ai.meldavex.util.NetworkStateMonitor
import ai.meldavex.util.getAppVersion
import ai.meldavex.util.sha256

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings

import java.util.Date
import java.util.Locale

/**
 * MainManager wires together all SDK components and manages the session state.
 */
open class MainManager internal constructor(
    val context: Context,
    val logger: Logger,
    val configuration: Configuration,

    val pushManager: PushManager,
    open val deviceInfoManager: DeviceInfoManager,
    open val eventManager: EventManager,
    open val campaignEventManager: CampaignEventManager,
    val attributeManager: AttributeManager,
    open val inAppController: InAppController,

    private val campaignManager: CampaignManager,
    internal val localTriggerManager: LocalTriggerManager,
    private val blacklistManager: BlacklistManager,
    val requestManager: RequestManager,

    private val activityLifecycleMonitor: ActivityLifecycleMonitor,
    val networkStateMonitor: NetworkStateMonitor,
    private val sharedPreferences: SharedPreferences,
    private val crashHandler: CrashHandler
) : ActivityLifecycleMonitor.ForegroundListener,
    NetworkStateMonitor.Listener {
    /**
     * Creates a MainManager with the specified context, configuration, and shared preferences.
     *
     * @param context the application context
     * @param configuration the configuration
     * @param sharedPreferences the shared preferences to use for session state persistence
     */
    constructor(
        context: Context,
        configuration: Configuration,
        sharedPreferences: SharedPreferences
    ) : this(
        context = context,
        logger = Logger(
            context = context,
            isVerboseEnabled = configuration.isVerboseEnabled,
            configuration = configuration
        ),
        configuration = configuration,
        pushManager = PushManager(
            configuration = configuration,
            context = context
        ),
        deviceInfoManager = DeviceInfoManager(
            configuration = configuration,
            context = context
        ),
        eventManager = EventManager(context = context),
        campaignEventManager = CampaignEventManager(context = context),
        attributeManager = AttributeManager(
            sharedPreferences = sharedPreferences,
            context = context
        ),
        inAppController = InAppController(
            inAppDisplayer = InAppDisplayer(context = context),
            sharedPreferences = sharedPreferences,
            context = context
        ),
        campaignManager = CampaignManager(
            context = context,
            sharedPreferences = sharedPreferences
        ),
        localTriggerManager = LocalTriggerManager(
            sharedPreferences = sharedPreferences,
            context = context,
            alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        ),
        blacklistManager = BlacklistManager(context = context),
        requestManager = RequestManager(
            configuration = configuration,
            sharedPreferences = sharedPreferences,
            requestSender = RequestSender(
                apiKey = configuration.apiKey,
                context = context,
                deviceId = getDeviceId(context),
                sdkVersion = BuildConfig.GROW_SDK_VERSION,
                appVersion = getAppVersion(context),
                packageName = context.packageName
            ),
            context = context
        ),
        activityLifecycleMonitor = ActivityLifecycleMonitor(context),
        networkStateMonitor = NetworkStateMonitor(context),
        sharedPreferences = sharedPreferences,
        crashHandler = CrashHandler()
    ) {
        // Log SDK initialization
        logger.i(
            """
            
            -----------------------------------------------------
            Grow SDK v${BuildConfig.GROW_SDK_VERSION}
            Package name: ${context.packageName}
            Device id: ${getDeviceId()}
            -----------------------------------------------------
            [App Configuration]
            API Key: ${configuration.apiKey}
            Is Verbose Enabled: ${configuration.isVerboseEnabled}
            App Link Domains: ${configuration.appLinkDomains}
            Is Analytics Enabled By Default: ${configuration.isAnalyticsEnabledByDefault}
            Keep Launcher Activity: ${configuration.keepLauncherActivity}
            -----------------------------------------------------
            """.trimIndent()
        )

        // Log the technical details
        logger.d(
            """
            
            -----------------------------------------------------
            Url Protocol: ${configuration.urlProtocol}
            Configuration Domain: ${configuration.configurationDomain}
            Test Mode Active: ${configuration.isTestModeEnabled}
            App Version: ${getAppVersion(context)}
            OS Version: ${Build.VERSION.RELEASE}
            Type: ${deviceInfoManager.getType()}
            Model: ${Build.MODEL}
            Language: ${Locale.getDefault().isO3Language}
            TimeZone: ${deviceInfoManager.getTimeZoneId()}
            -----------------------------------------------------
            """.trimIndent()
        )

        // Observe network state
        networkStateMonitor.logger = logger
        // Registering here routes connectivity changes to onConnectivityChanged, which schedules
        // queued events, attributes and device info and refreshes campaigns.
        networkStateMonitor.addListener(this)

        // Create notification channel for showing push notifications
        val notificationChannelName =
            configuration.notificationChannelName ?: context.applicationInfo.loadLabel(context.packageManager).toString()
        // When the configuration gives no channel name, the app's label loaded through the package
        // manager is used instead.
        pushManager.createNotificationChannel(context, notificationChannelName)
        // Observe activity lifecycle
        activityLifecycleMonitor.addActivityListener(pushManager)
        // With this class added as a foreground listener, app foreground and background
        // transitions reach onForegroundStateChanged, which drives the session events.
        activityLifecycleMonitor.addForegroundListener(this)

        // Dependencies are passed by setters because the managers refer to each other in cycles
        // (for example, local triggers, in-app and push). All of them are set before any update or
        // display call below.
        campaignManager.logger = logger
        campaignManager.requestManager = requestManager
        deviceInfoManager.logger = logger
        deviceInfoManager.requestManager = requestManager
        deviceInfoManager.localTriggerManager = localTriggerManager
        attributeManager.logger = logger
        attributeManager.requestManager = requestManager
        attributeManager.deviceInfoManager = deviceInfoManager
        attributeManager.blacklistManager = blacklistManager
        attributeManager.localTriggerManager = localTriggerManager
        eventManager.logger = logger
        eventManager.requestManager = requestManager
        eventManager.deviceInfoManager = deviceInfoManager
        eventManager.blacklistManager = blacklistManager
        eventManager.localTriggerManager = localTriggerManager
        campaignEventManager.logger = logger
        campaignEventManager.requestManager = requestManager
        campaignEventManager.deviceInfoManager = deviceInfoManager
        campaignEventManager.blacklistManager = blacklistManager
        campaignEventManager.localTriggerManager = localTriggerManager
        // The request manager receives its logger, network monitor and blacklist manager before
        // initialize is called below.
        requestManager.logger = logger
        requestManager.networkStateMonitor = networkStateMonitor
        requestManager.blacklistManager = blacklistManager
        // Initialize configuration before sending any requests
        requestManager.initialize { error ->
            if (error != null) {
                // On failure nothing is scheduled here, but the scheduling calls in
                // onConnectivityChanged still run whenever a connection is reported.
                logger.e("SDK initialization error: $error")
            } else {
                // Sending of attributes and events is scheduled from here only after
                // initialization reports no error.
                attributeManager.scheduleSendAttributesAsync()
                eventManager.scheduleSendEventsAsync()
            }
        }
        // Handle app crashes
        crashHandler.eventManager = eventManager
        // The crash handler shares the device info manager whose hasCrashed value is read by
        // setShouldSendAppLaunchedEvent at launch.
        crashHandler.deviceInfoManager = deviceInfoManager
        // Handle campaign presentations
        inAppController.logger = logger
        inAppController.localTriggerManager = localTriggerManager
        inAppController.campaignManager = campaignManager
        inAppController.requestManager = requestManager
        // In-app, push and local triggers all receive campaignEventManager as their event manager,
        // not the eventManager used for app lifecycle events.
        inAppController.eventManager = campaignEventManager
        inAppController.networkStateMonitor = networkStateMonitor
        // Called only after every dependency of the in-app controller has been set on the lines
        // above.
        inAppController.checkCampaignDismissed()
        pushManager.logger = logger
        pushManager.inAppController = inAppController
        pushManager.eventManager = campaignEventManager
        pushManager.deviceInfoManager = deviceInfoManager
        pushManager.localTriggerManager = localTriggerManager
        pushManager.campaignManager = campaignManager
        localTriggerManager.logger = logger
        localTriggerManager.campaignManager = campaignManager
        localTriggerManager.eventManager = campaignEventManager
        localTriggerManager.inAppController = inAppController
        localTriggerManager.pushManager = pushManager
        // Local triggers are first updated here, after all the managers set on them are in place.
        localTriggerManager.update(false)

        // Check if application installed/updated/crashed
        setShouldSendAppLaunchedEvent()
        // Install and update are exclusive: with no stored version only the install event is
        // saved; with stored "1.2" and running "1.3" only the update event is saved; with equal
        // versions neither is saved.
        if (shouldSendApplicationInstalled()) {
            eventManager.saveApplicationInstalled()
        } else if (shouldSendApplicationUpdated()) {
            eventManager.saveApplicationUpdated()
        }
        // This must follow the checks above, because it stores the current version and resets the
        // crash flag, after which installed, updated and crashed would all read false.
        saveApplicationState()

        // Re-display persisted messages
        pushManager.redisplayPersistedMessagesAsync()
    }


    // ---------------------------------------------------------------------------------------------
    // SESSION STATE

    private fun isAppLaunchedTimeoutExpired(): Boolean {
        // With no stored background time (first run, after a reset, or after a timeout launch) the
        // timeout counts as not expired, so this path sends no launch event.
        if (!sharedPreferences.contains(KEY_LAST_BACKGROUNDED_TIME)) {
            return false
        }
        // The timeout is multiplied by 1000 to compare with millisecond timestamps: with a timeout
        // of 1800, leaving at time T and returning at T plus 31 minutes gives 1,860,000 >
        // 1,800,000, so a new launch event is sent.
        return Date().time - sharedPreferences.getLong(
            KEY_LAST_BACKGROUNDED_TIME,
            0
        ) > requestManager.getAppLaunchTimeOut() * 1000L
    }

    /**
     * Removing the key makes the timeout check return false until the app goes to background
     * again, so one long absence yields one launch event.
     */
    private fun resetLastBackgroundedTime() {
        sharedPreferences.edit()
            .remove(KEY_LAST_BACKGROUNDED_TIME)
            .apply()
    }

    /**
     * Clearing the flag makes the install, update or crash launch event fire only on the first
     * foreground after construction.
     */
    private fun resetShouldSendAppLaunchedEvent() {
        sharedPreferences.edit()
            .remove(KEY_SHOULD_SEND_APP_LAUNCHED_EVENT)
            .apply()
    }

    /**
     * Stores the running version as the baseline for the next start's install and update checks.
     */
    private fun saveApplicationState() {
        sharedPreferences.edit()
            .putString(KEY_APP_VERSION, getAppVersion(context))
            .apply()
        deviceInfoManager.resetHasCrashed()
    }

    /**
     * Stamped each time the app goes to background; isAppLaunchedTimeoutExpired measures the next
     * foreground against it.
     */
    private fun setLastBackgroundedTime() {
        sharedPreferences.edit()
            .putLong(KEY_LAST_BACKGROUNDED_TIME, Date().time)
            .apply()
    }

    private fun setShouldSendAppLaunchedEvent() {
        // The flag is written as false when none of the three apply, so an ordinary cold start
        // sends a launch event only if the background timeout has expired.
        val shouldSend = shouldSendApplicationInstalled() || shouldSendApplicationUpdated() || deviceInfoManager.hasCrashed()
        sharedPreferences.edit()
            .putBoolean(KEY_SHOULD_SEND_APP_LAUNCHED_EVENT, shouldSend)
            .apply()
    }

    private fun shouldSendAppLaunchedEvent(): Boolean {
        // A missing key reads as false, so no launch event is pending before the constructor has
        // set the flag.
        return sharedPreferences.getBoolean(KEY_SHOULD_SEND_APP_LAUNCHED_EVENT, false)
    }

    private fun shouldSendApplicationInstalled(): Boolean {
        // Presence, not value, decides: any stored version means the app ran before, and since
        // reset() clears all preferences, the next start after it counts as an install.
        return !sharedPreferences.contains(KEY_APP_VERSION)
    }

    private fun shouldSendApplicationUpdated(): Boolean {
        // A first run has no stored version and reads as not updated, leaving that case to the
        // install check.
        val appVersion = sharedPreferences.getString(KEY_APP_VERSION, null) ?: return false
        return appVersion != getAppVersion(context)
    }


    // ---------------------------------------------------------------------------------------------
    // OTHER

    /**
     * Creates a RequestSender for QA device registration.
     */
    internal fun createQaDeviceRegistrationRequestSender(): RequestSender {
        // Unlike the sender built in the constructor, this one sets three attempts with a 2000 ms
        // retry delay and is given the logger and network monitor.
        return RequestSender(
            maxAttempts = 3,
            retryDelay = 2000L,
            logger = logger,
            apiKey = configuration.apiKey,
            context = context,
            deviceId = getDeviceId(),
            sdkVersion = BuildConfig.GROW_SDK_VERSION,
            appVersion = getAppVersion(context),
            packageName = context.packageName,
            networkStateMonitor = networkStateMonitor
        )
    }

    /**
     * Get the unique identifier for this device.
     */
    fun getDeviceId(): String {
        // Delegates to the companion function, so the id matches the one given to the
        // constructor's RequestSender.
        return getDeviceId(context)
    }


    // ---------------------------------------------------------------------------------------------
    // RequestNotificationAuthorization

    private var requestNotificationAuthorizationCallback: ((Boolean) -> Unit)? = null

    fun hasRequestNotificationAuthorizationCallback(): Boolean {
        // A non-null callback means a permission request is in flight and new requests are
        // answered immediately instead.
        return requestNotificationAuthorizationCallback != null
    }

    fun invokeRequestNotificationAuthorizationCallback(isPermissionGranted: Boolean) {
        // The callback is cleared after it runs, so each stored callback fires at most once and
        // the next request can store a new one.
        requestNotificationAuthorizationCallback?.invoke(isPermissionGranted)
        requestNotificationAuthorizationCallback = null
    }


    // ---------------------------------------------------------------------------------------------
    // INTERFACE

    override fun onConnectivityChanged(isConnected: Boolean) {
        // Only a regained connection triggers work; losing the connection does nothing here.
        if (isConnected) {
            eventManager.scheduleSendEventsAsync()
            attributeManager.scheduleSendAttributesAsync()
            deviceInfoManager.scheduleSendInfoAsync()
            // Pending in-app messages and local triggers are handled inside the refresh callback,
            // after the campaign refresh completes.
            campaignManager.refreshCampaignsFromServer {
                inAppController.displayPendingMessageIfNeeded()
                localTriggerManager.update()
            }
        }
    }

    override fun onForegroundStateChanged(isForeground: Boolean) {
        // Both controllers learn the new state before any event is sent.
        inAppController.setApplicationActive(isForeground)
        pushManager.setApplicationActive(isForeground)
        if (isForeground) {
            // At most one launch event per foreground, chosen in this order: the flag set at
            // construction for install, update or crash, or, failing that, a background period
            // longer than the request manager's timeout.
            if (shouldSendAppLaunchedEvent()) {
                resetShouldSendAppLaunchedEvent()
                // Send session start event
                eventManager.sendApplicationLaunched()
            } else if (isAppLaunchedTimeoutExpired()) {
                resetLastBackgroundedTime()
                // Send session start event
                eventManager.sendApplicationLaunched()
            }
            // Sent on every foreground, after any launch event chosen above.
            eventManager.sendApplicationForegrounded()
            // Refresh campaigns, display pending in-app message and update local triggers
            campaignManager.refreshCampaignsFromServer {
                inAppController.displayPendingMessageIfNeeded()
                localTriggerManager.update()
                // Device info is set only on this foreground path, not in the reconnection
                // refresh.
                deviceInfoManager.setInternalInfoAsync()
            }
        } else {
            // Send session end event
            eventManager.sendApplicationBackgrounded()
            // The timestamp is saved after the background event is sent, and the next foreground
            // compares against it.
            setLastBackgroundedTime()
        }
    }

    /**
     * Display the standard Android notification authorization request.
     *
     * @param callback the result of the notification authorization request (true if authorized)
     */
    fun requestNotificationAuthorization(callback: (Boolean) -> Unit) {
        // A second caller is not queued: it gets the current permission state at once, and the
        // stored callback of the pending request stays in place.
        if (hasRequestNotificationAuthorizationCallback()) {
            logger.e("A notification authorization request is already pending")
            callback.invoke(deviceInfoManager.getNotificationsAllowed())
        } else {
            // Stored before the activity starts, so the result can be delivered later through
            // invokeRequestNotificationAuthorizationCallback.
            requestNotificationAuthorizationCallback = callback
            val currentActivity = activityLifecycleMonitor.currentActivity
            if (currentActivity != null) {
                val intent = Intent(currentActivity, RequestNotificationAuthorizationActivity::class.java)
                // With SINGLE_TOP, an instance already on top of the task receives the intent
                // instead of a new one being created.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                currentActivity.startActivity(intent)
            } else {
                // With no activity to ask from, the caller gets the current value at once.
                invokeRequestNotificationAuthorizationCallback(deviceInfoManager.getNotificationsAllowed())
            }
        }
    }

    /**
     * Reset the SDK: clear the campaign cache and all persisted preferences.
     */
    fun reset() {
        // Clearing every preference also drops the stored version, background time and launch
        // flag, along with data the other managers keep in the same preferences.
        campaignManager.clearCache()
        sharedPreferences.edit().clear().apply()
    }

    /**
     * Shut down the SDK components.
     */
    fun shutdown() {
        // The network and activity monitors, which drive this class's callbacks, are shut down
        // before the managers.
        networkStateMonitor.shutdown()
        activityLifecycleMonitor.shutdown()
        deviceInfoManager.shutdown()
        attributeManager.shutdown()
        eventManager.shutdown()
        campaignEventManager.shutdown()
        requestManager.shutdown()
        crashHandler.shutdown()
        inAppController.shutdown()
        pushManager.shutdown()
        localTriggerManager.shutdown()
        campaignManager.shutdown()
    }


    // ---------------------------------------------------------------------------------------------
    // COMPANION OBJECT

    companion object {
        /**
         * Keys under which the session state is kept in the shared preferences; reset() removes
         * them along with everything else.
         */
        private const val KEY_APP_VERSION = "appVersion"
        private const val KEY_LAST_BACKGROUNDED_TIME = "lastBackgroundedTime"
        private const val KEY_SHOULD_SEND_APP_LAUNCHED_EVENT = "shouldSendAppLaunched"
        /**
         * Upper bound on the length of the returned device id.
         */
        private const val MAX_DEVICE_ID_SIZE = 36

        @SuppressLint("HardwareIds")
        private fun getDeviceId(context: Context): String {
            // The hashed input is the Android ID followed by the package name, and the hashed
            // string is cut to at most MAX_DEVICE_ID_SIZE characters.
            return (
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) +
                    context.packageName
                ).sha256()
                .take(MAX_DEVICE_ID_SIZE)
        }
    }
}
