/*
 * Tests local trigger notification campaigns through the alarm and broadcast path. A campaign that
 * fires 60 s after Backgrounded leads to an alarm. The tests then fire that alarm, or cancel it
 * and send system broadcasts, and check the AlarmManager shadow and the posted notification.
 */
package ai.meldavex

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReceiverTest : GrowTestBase() {
    private val alarmManager = app.getSystemService(AlarmManager::class.java)!!
    /**
     * A shadow that lists the scheduled alarms and can fire them.
     */
    private val alarms = shadowOf(alarmManager)

    /** Serves a notification campaign shown 60 s after the app goes to the background, and goes there. */
    private fun background() {
        // Type 2 is a notification campaign, limited to one display and delayed 60 s after
        // Backgrounded.
        serveCampaigns(campaign("come-back", type = 2,
            trigger = """{"limit":1,"delay":60,"conditions":[{"name":"Backgrounded","type":"ApplicationEvent"}]}""",
            contents = """{"grow":{"id":"come-back","notification":{"title":"We miss you","body":"Your cart waits"}}}"""))
        startGrow()
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        // The campaigns must be fetched before the app leaves the foreground, or the trigger is
        // unknown when Backgrounded happens.
        waitFor { server.callsTo("/api/campaigns").isNotEmpty() }
        screen.pause().stop()
        waitFor { alarms.scheduledAlarms.isNotEmpty() }
    }

    @Test
    fun delayedNotificationCampaignIsPostedWhenTheAlarmGoesOff() {
        background()
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The alarm is about 60 s ahead. The range down to 55 s allows for time passed since it
        // was scheduled.
        assertTrue(alarm.triggerAtMs - System.currentTimeMillis() in 55_000..60_000)
        // Sends the alarm's PendingIntent as the system would.
        alarms.fireAlarm(alarm)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { notifications.allNotifications.isNotEmpty() }
        assertEquals("We miss you", shadowOf(notifications.allNotifications.single()).contentTitle)
        // The Displayed campaign event may take longer, so the wait is 15 s.
        waitFor(15) { sent("/api/campaignEvents").joinToString().contains("Displayed") }
    }

    @Test
    fun alarmsAreRescheduledAtBootAndOnExactAlarmPermission() {
        background()
        // With this alarm cancelled, the one alarm found after the boot broadcast must have been
        // scheduled again.
        alarmManager.cancel(alarms.peekNextScheduledAlarm()!!.operation!!)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { alarms.scheduledAlarms.size == 1 }
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        app.sendBroadcast(Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED))
        // After the permission change, the alarm is set again with an exact window.
        waitFor { alarms.peekNextScheduledAlarm()?.windowLengthMs == ShadowAlarmManager.WINDOW_EXACT }
    }
}
