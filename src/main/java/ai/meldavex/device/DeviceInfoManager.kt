/*
 * Collects facts about the device and the app's settings into one mutable DeviceInfo, saves the
 * settings through DefaultsManager and sends the gathered info to the server through
 * RequestManager. Public setters write DefaultsManager on the caller's thread, then post to a
 * private HandlerThread, where they change pendingInfo and call scheduleSendInfo. pendingInfo,
 * lastInfo and the scheduling flag are only touched on that thread after construction, so no
 * locking is used. Sending is debounced: the first change arms one delayed send, and later changes
 * in the window join it. After a send the loop runs again each timeWindow until pendingInfo equals
 * the last info the server accepted. shutdown quits the thread, so it must be the last call.
 */
package ai.meldavex.device

import ai.meldavex.Configuration
import ai.meldavex.campaign.LocalTriggerManager
import ai.meldavex.network.RequestManager
import ai.meldavex.push.PushManager
import ai.meldavex.util.ActivityLifecycleMonitor
import ai.meldavex.util.LocalStorage
import ai.meldavex.util.Logger

import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.provider.Settings

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * timeWindow is the delay in milliseconds between a scheduled send and its run, so changes made
 * within it go out in one request. As a ForegroundListener, coming to the foreground refreshes the
 * info.
 */
open class DeviceInfoManager(
   configuration: Configuration,
   var context: Context,
   private var timeWindow: Long = 5000L,
   var requestManager: RequestManager? = null,
   var localTriggerManager: LocalTriggerManager? = null,
   var logger: Logger? = null
) : ActivityLifecycleMonitor.ForegroundListener {

   companion object {
      /**
       * setUserId rejects longer ids, so 256 characters pass and 257 do not.
       */
      private const val MAX_USER_ID_SIZE = 256
   }

   /**
    * Work posted here runs one item at a time, in order, which is what keeps the unsynchronized
    * fields below consistent.
    */
   private val handler: Handler

   /**
    * Always holds the newest state and is changed in place; sendInfo sends a copy so that later
    * edits cannot alter a request already in flight.
    */
   private val pendingInfo: DeviceInfo

   val defaultsManager: DefaultsManager

   /**
    * Null until the server reports a change, so the first sendInfo always sends.
    */
   private var lastInfo: DeviceInfo? = null

   /**
    * True from a successful delayed post until sendInfo finds nothing new or a send fails; it
    * stops a second timer from being armed.
    */
   private var isSendDeviceInfoScheduled: Boolean = false

   init {
      val handlerThread = HandlerThread("GrowDeviceInfoThread")
      handlerThread.start()
      handler = Handler(handlerThread.looper)

      defaultsManager = DefaultsManager(
         analyticsEnabledDefault = configuration.isAnalyticsEnabledByDefault,
         sharedPreferences = context.getSharedPreferences(
            LocalStorage.PREFERENCES_NAME, Context.MODE_PRIVATE
         )
      )

      // Notification and push fields start as null and are filled by setInternalInfoAsync or
      // setFirebasePushToken.
      pendingInfo = DeviceInfo(
         type = getType(),
         manufacturer = Build.MANUFACTURER,
         model = Build.MODEL,
         analyticsEnabled = defaultsManager.analyticsEnabled,
         notificationsEnabled = null,
         pushToken = null,
         pushType = null,
         osVersion = getOsVersion(),
         language = getLanguage(),
         timeZone = getTimeZoneOffset(),
         timeZoneId = getTimeZoneId(),
         userId = if (defaultsManager.analyticsEnabled) {
            // A stored user id is reported only while analytics is enabled.
            defaultsManager.userId
         } else {
            null
         },
         trackingAllowed = defaultsManager.trackingAllowed
      )
   }

   private fun getAllNotificationsEnabled(): Boolean {
      val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      return notificationManager.areNotificationsEnabled()
   }

   /**
    * FirebaseMessaging is looked up by reflection, so a missing class lands in the catch and is
    * reported through the callback instead of throwing. The Task listener does not run on the
    * handler thread, so callers must post back to it.
    */
   private fun getFirebasePushToken(callback: (token: String?, errorDescription: String?) -> Unit) {
      try {
         val getInstanceMethod = Class.forName("com.google.firebase.messaging.FirebaseMessaging")
            .getDeclaredMethod("getInstance")

         val firebaseMessaging = getInstanceMethod.invoke(null) as FirebaseMessaging
         firebaseMessaging.token
            .addOnCompleteListener { task: Task<String> ->
               if (task.isSuccessful) {
                  callback(task.result, null)
               } else {
                  callback(null, task.exception?.toString())
               }
            }
      } catch (t: Throwable) {
         callback(null, t.toString())
      }
   }

   /**
    * A three-letter ISO 639-2 code, for example "eng" rather than "en".
    */
   private fun getLanguage(): String = Locale.getDefault().isO3Language

   private fun getNotificationChannelEnabled(): Boolean {
      val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val channel = notificationManager.getNotificationChannel(PushManager.CHANNEL_ID)

      // A channel that does not exist counts as disabled.
      return channel != null && channel.importance != NotificationManager.IMPORTANCE_NONE
   }

   private fun getOsVersion(): String = Build.VERSION.RELEASE

   private fun getTimeZoneOffset(): Int {
      val timeZone = TimeZone.getDefault()
      val isInDaylightTime = timeZone.inDaylightTime(Date())
      // In milliseconds; for example, a raw offset of 3600000 with a dstSavings of 3600000 gives
      // 7200000 during daylight time and 3600000 otherwise.
      return timeZone.rawOffset + if (isInDaylightTime) timeZone.dstSavings else 0
   }

   private fun postSendInfoDelayed(): Boolean {
      // Returns false once the looper is quitting, for example after shutdown.
      val posted = handler.postDelayed(
         {
            sendInfo()
         }, timeWindow
      )

      if (!posted) {
         logger?.e("Failed to schedule device info sending")
      }

      return posted
   }

   private fun scheduleSendInfo() {
      if (isSendDeviceInfoScheduled) {
         return
      }

      // The flag is set only when the post succeeded, so a failed post does not block later
      // scheduling.
      if (postSendInfoDelayed()) {
         isSendDeviceInfoScheduled = true
      }
   }

   private fun sendInfo() {
      // Nothing changed since the last accepted send, so the loop stops and the next change can
      // schedule again.
      if (pendingInfo == lastInfo) {
         isSendDeviceInfoScheduled = false
         return
      }

      val sentInfo = pendingInfo.copy()

      requestManager?.sendDeviceInfoAsync(sentInfo) { hasChanged, errorMessage ->
         handler.post {
            if (errorMessage != null) {
               isSendDeviceInfoScheduled = false

               logger?.e("Unable to send device info to server: $errorMessage")
               return@post
            }

            // If the server reports no change, lastInfo keeps its old value and the same info is
            // sent again on the next run.
            if (hasChanged) {
               lastInfo = sentInfo
            }

            // This re-arms the loop while the flag stays true: edits made during the request are
            // picked up, and an unchanged state ends the loop.
            postSendInfoDelayed()
         }
      }
   }

   private fun setUserHasBeenLogged(userId: String) {
      // The login trigger fires once for each distinct user id that is stored.
      if (!defaultsManager.doesUserHasBeenLogged(userId)) {
         defaultsManager.setUserHasBeenLogged(userId)
         localTriggerManager?.onUserLoggedIn()
      }
   }

   private fun updateNotificationPermissionStatusFromSystemSettings(isAllowed: Boolean) {
      // The first observation is only recorded; after that, only a real flip is saved and reported
      // to the trigger manager.
      defaultsManager.notificationsEnabled?.let { notificationsEnabled ->
         if (notificationsEnabled != isAllowed) {
            defaultsManager.notificationsEnabled = isAllowed
            localTriggerManager?.onNotificationsEnabledChanged(isAllowed)
         }
      } ?: run {
         defaultsManager.notificationsEnabled = isAllowed
      }
   }

   open val analyticsEnabled: Boolean get() = defaultsManager.analyticsEnabled

   fun getApplicationName(): String {
      val applicationInfo = context.applicationInfo
      val stringId = applicationInfo.labelRes

      // A labelRes of 0 means the label was given as a plain string, not as a resource.
      return if (stringId == 0) {
         applicationInfo.nonLocalizedLabel.toString()
      } else {
         context.getString(stringId)
      }
   }

   open fun getNotificationsAllowed(): Boolean {
      return try {
         // From Android O on, notifications count as allowed only if they are on for the app and
         // for the push channel.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getAllNotificationsEnabled() && getNotificationChannelEnabled()
         } else {
            // Queries the POST_NOTIFICATION app op through reflection
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val uid = context.applicationInfo.uid
            val packageName = context.applicationContext.packageName
            val clazz: Class<*> = Class.forName(AppOpsManager::class.java.name)
            val checkOpNoThrowMethod = clazz.getMethod(
               "checkOpNoThrow", Integer.TYPE, Integer.TYPE, String::class.java
            )

            // Reads the static op constant; the reflected calls return boxed Ints.
            val op = clazz.getDeclaredField("OP_POST_NOTIFICATION")[Integer.TYPE] as Int
            val mode = checkOpNoThrowMethod.invoke(appOpsManager, op, uid, packageName) as Int
            mode == AppOpsManager.MODE_ALLOWED
         }
      } catch (t: Throwable) {
         logger?.e("Failed to check notifications authorization status", t)
         // Treated as allowed when the status can't be determined
         true
      }
   }

   internal fun getTimeZoneId(): String = TimeZone.getDefault().id

   internal fun getType(): String {
      val screenLayout =
         context.resources.configuration.screenLayout and android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK
      // Size classes rise from small through normal and large to xlarge, so large and xlarge both
      // count as tablets.
      return if (screenLayout >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE) {
         "tablet"
      } else {
         "phone"
      }
   }

   open val userId: String? get() = defaultsManager.userId

   fun hasCrashed(): Boolean = defaultsManager.hasCrashed

   override fun onForegroundStateChanged(isForeground: Boolean) {
      if (isForeground) {
         setInternalInfoAsync()
      }
   }

   open fun openNotificationSettingsIfNeeded() {
      if (!getNotificationsAllowed()) {
         val intent = Intent().apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // The key for the package extra depends on the Android version.
            action = Settings.ACTION_APP_NOTIFICATION_SETTINGS

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            } else {
               putExtra("app_package", context.packageName)
               putExtra("app_uid", context.applicationInfo.uid)
            }
         }
         context.startActivity(intent)
      }
   }

   fun resetHasCrashed() {
      defaultsManager.hasCrashed = false
   }

   fun scheduleSendInfoAsync() {
      // Posting keeps scheduleSendInfo on the handler thread, whatever thread calls this.
      handler.post {
         scheduleSendInfo()
      }
   }

   open fun setAnalyticsEnabled(value: Boolean) {
      // The setting is saved before the post, so a repeated call with the same value returns here
      // and posts nothing more.
      if (value == defaultsManager.analyticsEnabled) return

      val previousUserId: String?
      if (value) {
         // Enabling analytics restores the stored user id in the sent info; disabling it clears
         // the id.
         previousUserId = defaultsManager.userId
      } else {
         previousUserId = null
      }

      defaultsManager.analyticsEnabled = value

      handler.post {
         pendingInfo.analyticsEnabled = value
         pendingInfo.userId = previousUserId

         scheduleSendInfo()
         localTriggerManager?.onAnalyticsEnabledChanged(value)
      }

      logger?.d("Set analytics ${if (value) "enabled" else "disabled"}")
   }

   fun setFirebasePushToken(value: String) {
      // An unchanged token returns early without a resend.
      if (value == defaultsManager.pushToken) return

      defaultsManager.pushToken = value

      handler.post {
         // Checked again here because the token is sent together with the current permission
         // state.
         pendingInfo.notificationsEnabled = getNotificationsAllowed()

         pendingInfo.pushToken = value
         pendingInfo.pushType = PushType.FCM

         scheduleSendInfo()
      }

      logger?.i("Updated FCM push token to \"$value\"")
   }

   fun setHasCrashed() {
      defaultsManager.hasCrashed = true
   }

   fun setInternalInfoAsync() {
      // If fetching fails, the token stored earlier is used, so an error alone does not clear the
      // sent push data.
      getFirebasePushToken { token, errorDescription ->
         val pushToken = if (token != null) {
            token
         } else {
            if (errorDescription != null) {
               logger?.e("Failed to retrieve FCM token, $errorDescription")
            } else {
               logger?.e("Failed to retrieve FCM token")
            }

            defaultsManager.pushToken
         }

         handler.post {
            // These values can change while the app is in the background, so each foreground
            // refreshes them.
            pendingInfo.type = getType()
            pendingInfo.language = getLanguage()
            pendingInfo.osVersion = getOsVersion()
            pendingInfo.timeZone = getTimeZoneOffset()
            pendingInfo.timeZoneId = getTimeZoneId()

            if (pushToken != null) {
               logger?.i("Current FCM push token \"$pushToken\"")

               val notificationsAllowed = getNotificationsAllowed()
               pendingInfo.notificationsEnabled = notificationsAllowed

               pendingInfo.pushToken = pushToken
               pendingInfo.pushType = PushType.FCM

               updateNotificationPermissionStatusFromSystemSettings(notificationsAllowed)
            } else {
               logger?.i("No FCM push token")

               // With no token at all, the push fields are cleared so the server stops treating
               // the device as reachable.
               pendingInfo.notificationsEnabled = null
               pendingInfo.pushToken = null
               pendingInfo.pushType = null
            }

            scheduleSendInfo()
         }
      }
   }

   open fun setTrackingAllowed(value: Boolean) {
      if (value == defaultsManager.trackingAllowed) return

      defaultsManager.trackingAllowed = value

      handler.post {
         pendingInfo.trackingAllowed = value
         scheduleSendInfo()
      }

      logger?.d("Set tracking ${if (value) "allowed" else "disallowed"}")
   }

   fun setUserId(value: String?) {
      if (value == defaultsManager.userId) return

      // A null id counts as length 0 and always passes this check.
      if (value?.length ?: 0 > MAX_USER_ID_SIZE) {
         logger?.e(
            "Failed to set user id because it exceeds $MAX_USER_ID_SIZE characters : $value"
         )
         return
      }

      defaultsManager.userId = value

      handler.post {
         // Analytics is checked when the posted block runs, so the stored id is saved even when it
         // is not sent.
         if (defaultsManager.analyticsEnabled) {
            pendingInfo.userId = value
            scheduleSendInfo()
         }

         value?.let {
            setUserHasBeenLogged(it)
         }
      }

      logger?.d("Set user id to \"$value\"")
   }

   fun shutdown() {
      // Runs ahead of queued work; removing callbacks drops any pending sends before the looper
      // quits, and later posts return false.
      handler.postAtFrontOfQueue {
         requestManager = null
         localTriggerManager = null
         logger = null

         handler.removeCallbacksAndMessages(null)
         handler.looper.quit()
      }
   }

   internal fun updateNotificationPermissionStatusFromPermissionRequestAsync(value: Boolean) {
      handler.post {
         // Only the first permission-request result is acted on. If a known stored status differs
         // from value, this returns without notifying and without setting the flag, so a later
         // call can still act.
         if (!defaultsManager.postNotificationsPermissionHasAlreadyBeenRequested) {
            defaultsManager.notificationsEnabled?.let { notificationsEnabled ->
               if (value !=  notificationsEnabled) return@post
            }

            localTriggerManager?.onNotificationsEnabledChanged(value)
            defaultsManager.postNotificationsPermissionHasAlreadyBeenRequested = true
         }
      }
   }
}
