/*
 * RequestManager decides whether a request may go out, resolves the server domain it goes to, and
 * runs each request on a background thread chosen by the request type. Each public call first
 * checks connectivity and any server-imposed wait, then calls getConfiguration, which returns a
 * cached server domain or fetches one with a ConfigurationRequest on the protocol thread. Only
 * then is the specific request built and posted. Domains, URL protocol, throttle date, QA flag,
 * launch time out and last-update time all live in SharedPreferences behind synchronized
 * accessors, so every thread sees the same state. shutdown quits both threads, so it must be the
 * last call.
 */
package ai.meldavex.network

import ai.meldavex.Configuration
import ai.meldavex.attribute.Attribute
import ai.meldavex.campaign.Campaign
import ai.meldavex.device.DeviceInfo
import ai.meldavex.event.Event
import ai.meldavex.util.BlacklistManager
import ai.meldavex.util.Logger
import ai.meldavex.util.NetworkStateMonitor
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.view.WindowManager
import java.io.File
import java.util.Date
import java.util.Locale
import org.json.JSONException

/**
 * When sharedPreferences is null, every stored value reads as null or its default and writes are
 * dropped, so getConfiguration always reports "no configuration domain defined".
 */
open class RequestManager(configuration: Configuration,
                          private val sharedPreferences: SharedPreferences? = null,

                          /// The blacklist manager that is updated from the server configuration.
                          var blacklistManager: BlacklistManager? = null,

                          private val requestSender: RequestSender,

                          logger: Logger? = null,

                          private val context: Context? = null) {


    /// The logger used for diagnostic output; it is also handed to the request sender.
    var logger: Logger? = logger
        set(value) {
            // The sender gets the same logger, so clearing it in shutdown silences both.
            field = value
            requestSender.logger = value
        }

    /// A flag which indicates if test mode is enabled; it is passed on to the requests.
    private val isTestModeEnabled: Boolean

    /// The handler that will be used to enqueue protocol requests.
    private val handlerProtocol: Handler

    /**
     * Download requests get their own thread so a slow asset download cannot delay protocol
     * requests queued behind it.
     */
    private val handlerDownload: Handler

    var networkStateMonitor: NetworkStateMonitor? = null
        set(value) {
            field = value
            // A null monitor also skips the connectivity check in checkRequestAuthorizationError.
            requestSender.networkStateMonitor = value
        }

    var configurationLastUpdatedAt: Date?
        @Synchronized private set(value) {
            if (value != null) {
                // The date is stored as epoch milliseconds; null removes the key so the getter
                // reports null again.
                sharedPreferences?.edit()?.putLong(KEY_CONFIGURATION_LAST_UPDATED_AT, value.time)?.apply()
            } else {
                sharedPreferences?.edit()?.remove(KEY_CONFIGURATION_LAST_UPDATED_AT)?.apply()
            }
        }
        @Synchronized get() {
            if (sharedPreferences != null && sharedPreferences.contains(KEY_CONFIGURATION_LAST_UPDATED_AT)) {
                // The default of 0 is never returned because contains was checked first.
                return Date(sharedPreferences.getLong(KEY_CONFIGURATION_LAST_UPDATED_AT, 0))
            }
            return null
        }

    // Request frequency
    /// The request manager will not allow requests to be sent before this date.
    var requestAllowedFrom: Date?
        @Synchronized get() {
            if (sharedPreferences != null && sharedPreferences.contains(KEY_REQUEST_ALLOWED_FROM)) {
                // Same storage scheme as configurationLastUpdatedAt; the value comes from the last
                // processed request.
                return Date(sharedPreferences.getLong(KEY_REQUEST_ALLOWED_FROM, 0))
            }
            return null
        }
        @Synchronized private set(value) {
            if (value != null) {
                sharedPreferences?.edit()?.putLong(KEY_REQUEST_ALLOWED_FROM, value.time)?.apply()
            } else {
                sharedPreferences?.edit()?.remove(KEY_REQUEST_ALLOWED_FROM)?.apply()
            }
        }

    /**
     * Both HandlerThreads stay alive until shutdown quits their loopers.
     */
    init {
        val handlerThreadProtocol = HandlerThread("GrowRequestProtocolThread")
        handlerThreadProtocol.start()
        handlerProtocol = Handler(handlerThreadProtocol.looper)

        val handlerThreadDownload = HandlerThread("GrowRequestDownloadThread")
        handlerThreadDownload.start()
        handlerDownload = Handler(handlerThreadDownload.looper)

        // A missing test-mode setting counts as disabled.
        isTestModeEnabled = configuration.isTestModeEnabled ?: false

        // A changed configuration domain or URL protocol invalidates the cached server domain and
        // throttle, so the next getConfiguration fetches from the new domain; for example, stored
        // "a" with new "b" clears the server domain and last-update date. Equal values, including
        // both null, reset nothing.
        if (getConfigurationDomain() != configuration.configurationDomain || getUrlProtocol() != configuration.urlProtocol) {
            setConfigurationDomain(configuration.configurationDomain)
            setUrlProtocol(configuration.urlProtocol)
            setServerDomain(null)
            configurationLastUpdatedAt = null
            requestAllowedFrom = null
            setAppLaunchTimeOut(DEFAULT_APP_LAUNCH_TIME_OUT)
        }

        // The stored QA flag is pushed to the sender at start-up, because the property setter runs
        // only after a configuration fetch.
        requestSender.setIsQaDevice(isQaDevice)
    }

    /// Retrieves the configuration domain from cache if it is available
    /// and less than [DELAY_CONFIGURATION_LIFETIME] in age.
    private fun checkConfigurationDomain(): String? =
        getConfigurationDomain()?.takeIf { domain ->
            configurationLastUpdatedAt?.let { date ->
                val configurationExpirationDate = Date(date.time + DELAY_CONFIGURATION_LIFETIME)
                // The comparison is strict: a configuration updated at 10:00 is valid through
                // 13:59:59.999 and expired at 14:00; a missing update date also counts as expired.
                Date().before(configurationExpirationDate)
            } ?: false
        }

    /// Returns an error message if an error prevents the request manager from sending requests; otherwise null.
    private fun checkRequestAuthorizationError(): String? {
        // Connectivity is checked first, so an offline device reports no internet even while
        // throttled.
        networkStateMonitor?.let {
            if (!it.isConnected()) return ERROR_NO_INTERNET_CONNECTION
        }

        requestAllowedFrom?.let {
            // A past date lets requests through, but it stays stored until the next processed
            // request overwrites it.
            if (Date().before(it)) return ERROR_REQUEST_NOT_ALLOWED
        }

        return null
    }

    /// Retrieves the server domain from cache if it is available
    /// and a configuration domain is defined and not outdated.
    private fun checkServerDomain(): String? =
            getServerDomain()?.takeIf { checkConfigurationDomain() != null }

    /**
     * Only runnables still waiting are removed; a request already running on either thread
     * finishes.
     */
    private fun clearRequestQueues() {
        handlerDownload.removeCallbacksAndMessages(null)
        handlerProtocol.removeCallbacksAndMessages(null)
    }

    /**
     * Each type maps to a single thread, so requests of one type run one at a time in posting
     * order.
     */
    private fun enqueueSendRequest(request: Request) {
        (when (request.type) {
            Request.Type.PROTOCOL -> handlerProtocol
            Request.Type.DOWNLOAD -> handlerDownload
        }).post {
            processRequest(request, requestSender)
        }
    }

    @Synchronized private fun getConfigurationDomain(): String? =
            sharedPreferences?.getString(KEY_CONFIGURATION_DOMAIN, null)

    /// Retrieves the three-letter language code of the default locale.
    private fun getLanguage(): String = Locale.getDefault().isO3Language

    /// Maps the display density to the density bucket sent to the server.
    private fun getScreenDensity(): Int {
        // Without a context or window service the bucket falls back to 3.
        val displayMetrics = DisplayMetrics()
        val windowManager = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
                ?: return 3

        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // For example, 480 dpi (XXHIGH) gives 1, 240 dpi (HIGH) gives 2, and 213 dpi (TV) gives 3.
        return when (displayMetrics.densityDpi) {
            DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_HIGH -> 2
            DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_XXHIGH, DisplayMetrics.DENSITY_XXXHIGH -> 1
            else -> 3
        }
    }

    @Synchronized private fun getServerDomain(): String? = sharedPreferences?.getString(KEY_DOMAIN, null)

    @Synchronized private fun getUrlProtocol(): String? = sharedPreferences?.getString(KEY_URL_PROTOCOL, null)

    //region Protocol request handling
    /// Sends and processes the specified request.
    /// The protocol request to process.
    private fun processRequest(request: Request, requestSender: RequestSender) {
        // This runs on a handler thread. The throttle is stored before the callback runs, so a
        // callback that starts a new request already sees it. A null throttle from the request
        // removes any earlier one.
        request.send(requestSender)
        requestAllowedFrom = request.requestAllowedFrom

        // When the server sets a throttle, every waiting request on both threads is dropped and
        // its callback never runs. Clearing happens before notifyResult, so requests queued by
        // that callback are kept.
        request.requestAllowedFrom?.let {
            clearRequestQueues()
        }

        request.notifyResult()
    }

    @Synchronized private fun setConfigurationDomain(value: String?) {
        sharedPreferences?.edit()?.putString(KEY_CONFIGURATION_DOMAIN, value)?.apply()
    }

    @Synchronized private fun setServerDomain(value: String?) {
        sharedPreferences?.edit()?.putString(KEY_DOMAIN, value)?.apply()
    }

    @Synchronized private fun setUrlProtocol(value: String?) {
        sharedPreferences?.edit()?.putString(KEY_URL_PROTOCOL, value)?.apply()
    }
    //endregion

    //region Public API

    /// The app launch time out, in seconds.
    @Synchronized fun getAppLaunchTimeOut(): Int =
            sharedPreferences?.getInt(KEY_APP_LAUNCH_TIME_OUT, DEFAULT_APP_LAUNCH_TIME_OUT) ?: DEFAULT_APP_LAUNCH_TIME_OUT

    /// Stores the app launch time out, in seconds.
    @Synchronized fun setAppLaunchTimeOut(timeOut: Int) {
        // Overwritten on a domain change and by any integer appLaunchTimeOut in a fetched
        // configuration.
        sharedPreferences?.edit()?.putInt(KEY_APP_LAUNCH_TIME_OUT, timeOut)?.apply()
    }

    /// Asynchronously retrieves assets that will be needed for a campaign.
    /// The ID of the campaign whose assets are being retrieved.
    /// The block to be executed when the request completes.
    open fun getCampaignAssets(messageId: String, callback: (File?, String?) -> Unit) {
        // Authorization errors reach the callback synchronously on the caller's thread, before any
        // configuration lookup.
        checkRequestAuthorizationError()?.let {
            callback(null, it)
            return
        }

        // This callback runs on the caller's thread when the cached domain is fresh, otherwise on
        // the protocol thread. The request is therefore built on either thread.
        getConfiguration { serverDomain, error ->
            val urlProtocol = getUrlProtocol()

            if (error != null) {
                // For example, a missing protocol yields "failed to retrieve configuration, no url
                // protocol defined".
                callback(null, "$ERROR_FAILED_TO_RETRIEVE_CONFIGURATION, $error")
            } else if (serverDomain != null && urlProtocol != null) {
                logger?.d("Getting campaign assets for $messageId")

                val request = CampaignAssetsRequest(messageId, serverDomain, urlProtocol, getScreenDensity(), getLanguage(), isTestModeEnabled, callback)

                enqueueSendRequest(request)
            } else {
                callback(null, ERROR_FAILED_TO_RETRIEVE_CONFIGURATION)
            }
        }
    }

    open fun getCampaigns(callback: (List<Campaign>?, String?) -> Unit) {
        checkRequestAuthorizationError()?.let {
            callback(null, it)
            return
        }

        getConfiguration { serverDomain, error ->
            val urlProtocol = getUrlProtocol()

            if (error != null) {
                callback(null, "$ERROR_FAILED_TO_RETRIEVE_CONFIGURATION, $error")
            } else if (serverDomain != null && urlProtocol != null) {
                logger?.d("Getting campaigns")

                // Unlike the other requests, the campaigns request also receives the logger.
                enqueueSendRequest(CampaignsRequest(serverDomain, urlProtocol, getScreenDensity(), getLanguage(), isTestModeEnabled, callback, logger))
            } else {
                callback(null, ERROR_FAILED_TO_RETRIEVE_CONFIGURATION)
            }
        }
    }

    /// Asynchronously retrieves the server-side configuration.
    /// The block to be executed when the request completes.
    fun getConfiguration(callback: (String?, String?) -> Unit) {
        // Fast path: a fresh cached domain is returned synchronously without touching any thread.
        // No authorization check happens here; the public callers do it.
        checkServerDomain()?.let {
            callback(it, null)
            return
        }

        // A configuration domain and a URL protocol must both be stored; otherwise the error is
        // reported synchronously.
        getConfigurationDomain()?.let { configurationDomain ->
            getUrlProtocol()?.let { urlProtocol ->
                handlerProtocol.post {

                    // Checked again on the protocol thread because an earlier queued fetch may
                    // have stored a fresh domain meanwhile, so several queued callers cause only
                    // one network fetch.
                    checkServerDomain()?.let {
                        callback(it, null)
                        return@post
                    }

                    val configurationRequest = ConfigurationRequest(configurationDomain, urlProtocol) { configuration, error ->
                        if (error != null) {
                            callback(null, error)
                        } else if (configuration != null) {
                            try {
                                // getString throws when "domain" is absent, which ends in "unable
                                // to parse configuration response"; optBoolean yields false when
                                // "isQaDevice" is absent.
                                val serverDomain = configuration.getString("domain")
                                val isQaDevice = configuration.optBoolean("isQaDevice")
                                var appLaunchTimeOut: Int? = null

                                // Both the server domain and the update date must be stored for
                                // checkServerDomain to return the cached value.
                                setServerDomain(serverDomain)

                                // Goes through the property setter, which forwards the flag to the
                                // sender and persists it.
                                this@RequestManager.isQaDevice = isQaDevice

                                configurationLastUpdatedAt = Date()

                                blacklistManager?.updateAndSave(configuration)

                                // The stored time out changes only when the key is present and is
                                // an integer; otherwise the previous value is kept. The log line
                                // then shows the default even if a different value was stored
                                // earlier.
                                if (configuration.has("appLaunchTimeOut")) {
                                    try {
                                        appLaunchTimeOut = configuration.getInt("appLaunchTimeOut")
                                        setAppLaunchTimeOut(appLaunchTimeOut)
                                    } catch (e: JSONException) {
                                        logger?.e("appLaunchTimeOut should be an integer")
                                    }
                                }

                                callback(serverDomain, null)

                                logger?.d("""
                                    -----------------------------------------------------
                                    [Server Configuration]
                                    Domain: $serverDomain
                                    Is QA device: $isQaDevice
                                    App launch time out: ${appLaunchTimeOut ?: DEFAULT_APP_LAUNCH_TIME_OUT}s
                                    -----------------------------------------------------
                                """.trimIndent())

                            } catch (e: Throwable) {
                                callback(null, "unable to parse configuration response")
                            }
                        } else {
                            callback(null, "no configuration response")
                        }
                    }

                    // Called directly rather than enqueued because this code already runs on the
                    // protocol thread, after the requests posted before it.
                    processRequest(configurationRequest, requestSender)
                }
            } ?: run {
                callback(null, "no url protocol defined")
            }
        } ?: run {
            callback(null, "no configuration domain defined")
        }
    }

    /// Retrieves the configuration and reports an error message, or null on success.
    /// The block to be executed when the request completes.
    fun initialize(callback: (String?) -> Unit) {
        checkRequestAuthorizationError()?.let {
            callback(it)
            return
        }

        // Success means no error and a non-null server domain.
        getConfiguration { serverDomain, error ->
            callback(if (error != null) {
                "$ERROR_FAILED_TO_RETRIEVE_CONFIGURATION, $error"
            } else if (serverDomain != null) {
                null
            } else {
                ERROR_FAILED_TO_RETRIEVE_CONFIGURATION
            })
        }
    }

    /**
     * Reads false when there are no preferences or the key was never written.
     */
    internal var isQaDevice: Boolean
        @Synchronized get() =
            if (sharedPreferences != null && sharedPreferences.contains(KEY_IS_QA_DEVICE)) {
                sharedPreferences.getBoolean(KEY_IS_QA_DEVICE, false)
            } else {
                false
            }
        @Synchronized set(value) {
            // The sender is updated before the value is persisted, so it uses the new flag at
            // once.
            requestSender.setIsQaDevice(value)
            sharedPreferences?.edit()?.putBoolean(KEY_IS_QA_DEVICE, value)?.apply()
        }

    /// Asynchronously sends attributes.
    /// The attributes to send.
    /// The block to be executed when the request completes.
    open fun sendAttributesAsync(attributes: List<Attribute>, callback: (List<Attribute>?, String?) -> Unit) {
        checkRequestAuthorizationError()?.let {
            // Failures report an empty list, not null, as the first argument.
            callback(emptyList(), it)
            return
        }

        getConfiguration { serverDomain, error ->
            val urlProtocol = getUrlProtocol()

            if(error != null) {
                callback(emptyList(), "$ERROR_FAILED_TO_RETRIEVE_CONFIGURATION, $error")
            } else if(serverDomain != null && urlProtocol != null) {
                val attributeRequest = AttributeRequest(serverDomain, urlProtocol, isTestModeEnabled, callback = callback)

                // Adding stops at the first attribute the request rejects. For example, if the
                // third of five is rejected, the third through fifth are left out of this request
                // and are not resent here.
                for (attribute in attributes) {
                    if (!attributeRequest.add(attribute)) {
                        break
                    }
                }

                enqueueSendRequest(attributeRequest)
            } else {
                callback(emptyList(), ERROR_FAILED_TO_RETRIEVE_CONFIGURATION)
            }
        }
    }

    /// Asynchronously sends campaign events.
    /// The events to send.
    /// The block to be executed when the request completes.
    open fun sendCampaignEventsAsync(events: List<Event>, callback: (List<Event>?, String?) -> Unit) {
        checkRequestAuthorizationError()?.let {
            callback(emptyList(), it)
            return
        }

        getConfiguration { serverDomain, error ->
            val urlProtocol = getUrlProtocol()

            if(error != null) {
                callback(emptyList(), "$ERROR_FAILED_TO_RETRIEVE_CONFIGURATION, $error")
            } else if(serverDomain != null && urlProtocol != null) {
                val campaignEventRequest = CampaignEventRequest(serverDomain, urlProtocol, isTestModeEnabled, callback = callback)

                // Same batching as attributes: events from the first rejected one onward are left
                // out.
                for (event in events) {
                    if (!campaignEventRequest.add(event)) {
                        break
                    }
                }

                enqueueSendRequest(campaignEventRequest)
            } else {
                callback(emptyList(), ERROR_FAILED_TO_RETRIEVE_CONFIGURATION)
            }
        }
    }

    /// Asynchronously sends a device information request.
    /// The custom device information.
    /// The block to be executed when the request completes.
    open fun sendDeviceInfoAsync(deviceInfo: DeviceInfo, callback: (Boolean, String?) -> Unit) {
        // Device info reports success as a Boolean, so failures pass false.
        checkRequestAuthorizationError()?.let {
            callback(false, it)
            return
        }

        getConfiguration { serverDomain, error ->
            val urlProtocol = getUrlProtocol()

            if(error != null) {
                callback(false, "$ERROR_FAILED_TO_RETRIEVE_CONFIGURATION, $error")
            } else if(serverDomain != null && urlProtocol != null) {
                val deviceInfoRequest = DeviceInfoRequest(serverDomain, urlProtocol, deviceInfo, isTestModeEnabled, callback)

                enqueueSendRequest(deviceInfoRequest)
            } else {
                callback(false, ERROR_FAILED_TO_RETRIEVE_CONFIGURATION)
            }
        }
    }

    /// Asynchronously sends events.
    /// The events to send.
    /// The block to be executed when the request completes.
    open fun sendEventsAsync(events: List<Event>, callback: (List<Event>?, String?) -> Unit) {
        checkRequestAuthorizationError()?.let {
            callback(emptyList(), it)
            return
        }

        getConfiguration { serverDomain, error ->
            val urlProtocol = getUrlProtocol()

            if(error != null) {
                callback(emptyList(), "$ERROR_FAILED_TO_RETRIEVE_CONFIGURATION, $error")
            } else if(serverDomain != null && urlProtocol != null) {
                val eventRequest = EventRequest(serverDomain, urlProtocol, isTestModeEnabled, callback = callback)

                // Same batching rule as sendCampaignEventsAsync.
                for (event in events) {
                    if (!eventRequest.add(event)) {
                        break
                    }
                }

                enqueueSendRequest(eventRequest)
            } else {
                callback(emptyList(), ERROR_FAILED_TO_RETRIEVE_CONFIGURATION)
            }
        }
    }

    /// Destroys the request manager.
    fun shutdown() {
        // TODO: Make sure "at front of queue" is good idea is that? Because replacing front of the queue object?
        handlerProtocol.postAtFrontOfQueue {
            // Posted at the front of the protocol queue, so it runs after the current protocol
            // request and ahead of the waiting ones. Assigning through the setters also clears the
            // logger and monitor held by the sender.
            networkStateMonitor = null
            logger = null
            blacklistManager = null

            // Waiting requests on both threads are dropped and their callbacks never run.
            clearRequestQueues()

            // After the loopers quit, runnables posted to either handler are not run, so later
            // public calls that need a thread never call back.
            handlerProtocol.looper.quit()
            handlerDownload.looper.quit()
        }
    }
    //endregion

    companion object {
        /**
         * In seconds; applied on a domain change and whenever nothing is stored.
         */
        const val DEFAULT_APP_LAUNCH_TIME_OUT = 120

        /// Lifetime of a cached configuration: four hours, in milliseconds.
        const val DELAY_CONFIGURATION_LIFETIME = 14400000L

        /**
         * Prefixed to lower-level errors as "failed to retrieve configuration, <error>".
         */
        const val ERROR_FAILED_TO_RETRIEVE_CONFIGURATION = "failed to retrieve configuration"
        const val ERROR_INTERNAL_SERVER_ERROR = "internal server error"
        const val ERROR_NO_INTERNET_CONNECTION = "no internet connection"
        const val ERROR_NO_SERVER_RESPONSE = "no server response"
        const val ERROR_REQUEST_NOT_ALLOWED = "request not allowed"

        /**
         * The SharedPreferences keys below are shared by the synchronized accessors above;
         * renaming one orphans the values already stored under it.
         */
        const val KEY_APP_LAUNCH_TIME_OUT = "appLaunchTimeOut"
        const val KEY_CONFIGURATION_DOMAIN = "configurationDomain"
        const val KEY_CONFIGURATION_LAST_UPDATED_AT = "configurationLastUpdatedAt"
        const val KEY_DEVICE_ID = "deviceId"
        const val KEY_DOMAIN = "domain"
        const val KEY_IS_QA_DEVICE = "isQaDevice"
        const val KEY_REQUEST_ALLOWED_FROM = "requestAllowedFrom"
        const val KEY_URL_PROTOCOL = "urlProtocol"
    }
}
