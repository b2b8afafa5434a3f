/*
 * Routes incoming broadcasts to the handlers held by mainManager. Scheduled message displays and
 * exact-alarm permission changes go to localTriggerManager, boot completion goes there too, and
 * dismissed push notifications go to pushManager. The companion builds the one-shot PendingIntents
 * that later arrive here, and each carries a message id extra and an optional tag extra. When
 * mainManager is null, every broadcast is ignored.
 */
package ai.meldavex

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class Receiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context?,
        intent: Intent?
    ) {
        // A null mainManager drops the broadcast without logging, boot completion included.
        mainManager?.let { mainManager ->
            when (intent?.action) {

                ACTION_DISPLAY_MESSAGE -> {
                    mainManager.logger.d("Receiver.onReceive() -> $ACTION_DISPLAY_MESSAGE")

                    val messageId = intent.extras?.getString(KEY_MESSAGE_ID)
                    if (messageId != null) {
                        // goAsync() returns a PendingResult that keeps the broadcast alive after
                        // onReceive returns, and its holder must call finish() on it.
                        mainManager.localTriggerManager.onDelayExpired(messageId, goAsync())
                    } else {
                        mainManager.logger.e("Unable to display message, no id found in Intent extras")
                    }
                }

                ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_GRANTED -> {
                    mainManager.logger.d("Receiver.onReceive() -> $ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_GRANTED")
                    mainManager.localTriggerManager.rescheduleAlarms(goAsync())
                }

                ACTION_BOOT_COMPLETED -> {
                    mainManager.logger.d("Receiver.onReceive() -> $ACTION_BOOT_COMPLETED")
                    // update(false) runs before the alarms are rescheduled, and only the second
                    // call receives the PendingResult.
                    mainManager.localTriggerManager.update(false)
                    mainManager.localTriggerManager.rescheduleAlarms(goAsync())
                }

                ACTION_PUSH_MESSAGE_DISMISSED -> {
                    mainManager.logger.d("Receiver.onReceive() -> $ACTION_PUSH_MESSAGE_DISMISSED")

                    val messageId = intent.extras?.getString(KEY_MESSAGE_ID)
                    if (messageId != null) {
                        // The tag may be null, and display-message intents always carry a null
                        // tag.
                        val tag = intent.extras?.getString(KEY_TAG)
                        mainManager.pushManager.deleteNotificationAsync(messageId, tag)
                    } else {
                        mainManager.logger.e("Unable to delete message, no id found in Intent extras")
                    }
                }
            }
        }
    }

    companion object {
        const val ACTION_DISPLAY_MESSAGE = "ai.meldavex.grow.receiver.displayMessage"
        /**
         * This is the platform action sent when the app's permission to schedule exact alarms
         * changes.
         */
        private const val ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_GRANTED =
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED
        private const val ACTION_BOOT_COMPLETED = Intent.ACTION_BOOT_COMPLETED
        const val ACTION_PUSH_MESSAGE_DISMISSED = "ai.meldavex.grow.receiver.pushMessageDismissed"
        private const val KEY_MESSAGE_ID = "messageId"
        private const val KEY_TAG = "tag"

        private fun createMessagePendingIntent(
            context: Context?,
            messageId: String,
            messageAction: String,
            tag: String?,
        ): PendingIntent {
            val intent =
                Intent(context, Receiver::class.java).apply {
                    action = messageAction
                    putExtra(KEY_MESSAGE_ID, messageId)
                    putExtra(KEY_TAG, tag)
                }
            // FLAG_ONE_SHOT lets the intent fire once. Android 12 (S) and above require an
            // explicit mutability flag, so FLAG_IMMUTABLE is added only there.
            val flags =
                PendingIntent.FLAG_ONE_SHOT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_IMMUTABLE
                    } else {
                        0
                    }
            // The request code is the id's hash. Intent matching ignores extras, so a display
            // intent and a dismissed intent for one id stay distinct through their actions. Two
            // ids with equal hashes and the same action resolve to the same PendingIntent.
            return PendingIntent.getBroadcast(
                context,
                messageId.hashCode(),
                intent,
                flags,
            )
        }

        internal fun createDisplayMessagePendingIntent(
            context: Context?,
            messageId: String,
        ): PendingIntent = createMessagePendingIntent(context, messageId, ACTION_DISPLAY_MESSAGE, null)

        internal fun createPushMessageDismissedPendingIntent(
            context: Context?,
            messageId: String,
            tag: String?,
        ): PendingIntent = createMessagePendingIntent(context, messageId, ACTION_PUSH_MESSAGE_DISMISSED, tag)
    }
}
