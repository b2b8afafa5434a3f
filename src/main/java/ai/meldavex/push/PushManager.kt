package ai.meldavex.push

import ai.meldavex.Configuration
import ai.meldavex.Receiver
import ai.meldavex.campaign.CampaignManager
import ai.meldavex.campaign.CampaignType
import ai.meldavex.campaign.LocalTriggerManager
import ai.meldavex.device.DeviceInfoManager
import ai.meldavex.event.CampaignEventManager
import ai.meldavex.inapp.InAppController
import ai.meldavex.util.ActivityLifecycleMonitor
import ai.meldavex.util.LocalStorage
import ai.meldavex.util.Logger
import ai.meldavex.util.openUrl
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Posts the Grow push notifications, from Firebase messages and from local trigger campaigns, and
 * handles their opening and dismissal. A posted message is kept in SharedPreferences until it is
 * opened or dismissed, so it can be posted again after a restart.
 */
class PushManager internal constructor(
    @Suppress("UNUSED") private val configuration: Configuration,
    private val context: Context,
    var logger: Logger? = null,
    var inAppController: InAppController? = null,
    internal var eventManager: CampaignEventManager? = null,
    internal var deviceInfoManager: DeviceInfoManager? = null,
    var localTriggerManager: LocalTriggerManager? = null,
    var campaignManager: CampaignManager? = null
) : ActivityLifecycleMonitor.ActivityListener {

    companion object {
        /**
         * DeviceInfoManager reads the channel under this same id to tell whether notifications are
         * allowed.
         */
        const val CHANNEL_ID = "ai.meldavex.grow.channelId"
        // The data key of a Firebase message that holds the PushMessage JSON, as in Contents.grow.
        const val KEY_GROW = "grow"
        const val KEY_MESSAGE_ID = "ai.meldavex.grow.messageId"
        private const val KEY_PUSH_MESSAGES = "pushMessages"
    }

    private val handler = Handler(HandlerThread("GrowPushThread").also { it.start() }.looper)
    private val sharedPreferences = context.getSharedPreferences(LocalStorage.PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    @Volatile
    private var isApplicationActive = false
    /**
     * A landing page opened while the application is not active waits here, because
     * InAppController only displays in an active application.
     */
    private var pendingLandingId: String? = null

    /**
     * Read and written on the handler thread only. Messages are keyed by id: a new message with a
     * kept id replaces the kept one.
     */
    private var persistedMessages: List<PushMessage>
        get() = sharedPreferences.getString(KEY_PUSH_MESSAGES, null)?.let {
            try {
                Json.decodeFromString<List<PushMessage>>(it)
            } catch (e: Exception) {
                logger?.e("Failed to read persisted push messages", e)
                null
            }
        } ?: emptyList()
        set(value) {
            sharedPreferences.edit().putString(KEY_PUSH_MESSAGES, Json.encodeToString(value)).apply()
        }

    // Campaign events of a local trigger notification refer to its campaign.
    private val PushMessage.campaignId: String
        get() = localTriggerId ?: id

    private fun persistMessage(message: PushMessage) {
        persistedMessages = persistedMessages.filter { it.id != message.id } + message
    }

    private fun removePersistedMessage(messageId: String): PushMessage? {
        val messages = persistedMessages
        val message = messages.find { it.id == messageId } ?: return null
        persistedMessages = messages - message
        return message
    }

    private fun postNotification(message: PushMessage) {
        logger?.d("postNotification(${message.id})")
        // SINGLE_TOP makes a running launch activity get the intent in onNewIntent.
        val contentIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            it.putExtra(KEY_MESSAGE_ID, message.id)
            PendingIntent.getActivity(
                context,
                message.id.hashCode(),
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(message.notification.title)
            .setContentText(message.notification.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message.notification.body))
            .setWhen(message.dateReceived)
            .setAutoCancel(true)
            // A notification that is still shown is updated silently when posted again.
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent)
            .setDeleteIntent(Receiver.createPushMessageDismissedPendingIntent(context, message.id, message.tag))
            .build()
        notificationManager.notify(message.tag, message.id.hashCode(), notification)
    }

    private fun displayMessage(message: PushMessage) {
        persistMessage(message)
        postNotification(message)
        eventManager?.sendCampaignDisplayed(message.campaignId)
    }

    private fun displayLandingIfActive() {
        if (!isApplicationActive) {
            return
        }
        pendingLandingId?.let {
            pendingLandingId = null
            inAppController?.forceDisplayMessage(it)
        }
    }

    /**
     * The extra is removed from the intent, so a recreated activity or a repeated call opens the
     * message only once.
     */
    private fun openMessageIfNeeded(intent: Intent?) {
        val messageId = intent?.getStringExtra(KEY_MESSAGE_ID) ?: return
        intent.removeExtra(KEY_MESSAGE_ID)
        handler.post {
            val message = removePersistedMessage(messageId)
            if (message == null) {
                logger?.e("Unable to open push message $messageId, it was not found")
                return@post
            }
            logger?.d("openMessage($messageId)")
            notificationManager.cancel(message.tag, message.id.hashCode())
            eventManager?.sendCampaignActionOpen(message.campaignId)
            if (message.openingUrl != null) {
                try {
                    openUrl(message.openingUrl, context)
                } catch (t: Throwable) {
                    eventManager?.sendCampaignError(message.campaignId, "Unable to open url ${message.openingUrl}, ${t.message}")
                }
            } else if (message.landingId != null) {
                pendingLandingId = message.landingId
                displayLandingIfActive()
            }
        }
    }

    fun createNotificationChannel(context: Context, name: String) {
        // Channels exist from API 26; before that, notifications are posted without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT)
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
    }

    fun deleteNotificationAsync(messageId: String, tag: String?) {
        handler.post {
            logger?.d("deleteNotification($messageId, $tag)")
            notificationManager.cancel(tag, messageId.hashCode())
            // Only a kept message counts as dismissed, so a repeated dismissal sends nothing.
            removePersistedMessage(messageId)?.let {
                eventManager?.sendCampaignDismissed(it.campaignId)
            }
        }
    }

    /**
     * Posts the notification of a local trigger campaign. LocalTriggerManager is told whether it
     * was displayed.
     */
    fun displayLocalTriggerNotification(messageId: String) {
        handler.post {
            logger?.d("displayLocalTriggerNotification($messageId)")
            val campaign = campaignManager?.getMessage(messageId)
            val message = campaign?.contents?.grow?.takeIf { campaign.type == CampaignType.NOTIFICATION }
            if (message == null) {
                eventManager?.sendCampaignError(messageId, "Unable to display notification, no notification content found")
                localTriggerManager?.onMessageNotDisplayed(messageId)
                return@post
            }
            if (deviceInfoManager?.getNotificationsAllowed() == false) {
                logger?.d("Notification $messageId will not be displayed because notifications are not allowed")
                localTriggerManager?.onMessageNotDisplayed(messageId)
                return@post
            }
            displayMessage(message.copy(localTriggerId = messageId))
            localTriggerManager?.onMessageDisplayed(messageId)
        }
    }

    fun onNewIntent(intent: Intent?) {
        openMessageIfNeeded(intent)
    }

    fun processFirebaseMessage(remoteMessage: RemoteMessage) {
        handler.post {
            val data = remoteMessage.data[KEY_GROW]
            if (data == null) {
                logger?.d("Firebase message ${remoteMessage.messageId} has no Grow data, it is ignored")
                return@post
            }
            val message = try {
                Json.decodeFromString<PushMessage>(data)
            } catch (e: Exception) {
                logger?.e("Unable to decode Grow data of Firebase message ${remoteMessage.messageId}", e)
                return@post
            }
            displayMessage(message)
        }
    }

    /**
     * Posts the kept messages again, for notifications that did not survive a restart.
     */
    fun redisplayPersistedMessagesAsync() {
        handler.post {
            persistedMessages.forEach { postNotification(it) }
        }
    }

    fun setApplicationActive(state: Boolean) {
        // Set on the caller's thread, like InAppController, which is told first.
        isApplicationActive = state
        if (state) {
            handler.post { displayLandingIfActive() }
        }
    }

    fun shutdown() {
        // Runs ahead of any queued work, then drops the queue and quits the looper.
        handler.postAtFrontOfQueue {
            logger = null
            inAppController = null
            eventManager = null
            deviceInfoManager = null
            localTriggerManager = null
            campaignManager = null
            handler.removeCallbacksAndMessages(null)
            handler.looper.quit()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        openMessageIfNeeded(activity.intent)
    }
}
