package ai.meldavex.push

import ai.meldavex.Grow
import ai.meldavex.GrowTestBase
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushManagerTest : GrowTestBase() {
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!
    private val posted get() = shadowOf(notificationManager).allNotifications
    private fun Notification.texts() = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { extras.getCharSequence(it).toString() }

    private fun push(vararg data: Pair<String, String>) =
        Grow.Device.processFirebaseMessage(RemoteMessage.Builder("test@gcm.googleapis.com").setData(mapOf(*data)).build())
    private fun grow(id: String, title: String) =
        "grow" to """{"id":"$id","openingUrl":"https://shop.example.com/$id","notification":{"title":"$title","body":"$title today"}}"""

    /** The campaign events sent so far, as "Name id". */
    private fun campaignEvents() = sent("/api/campaignEvents").flatMap { body ->
        JSONObject(body).getJSONArray("events").let { events -> (0 until events.length()).map { events.getJSONObject(it) } }
    }.map { "${it.getString("name")} ${it.getJSONObject("parameters").getString("id")}" }

    @Test
    fun postsTheNotificationAndOpeningItRecordsTheOpenAndOpensTheUrl() {
        startGrow()
        push(grow("sale", "Sale"))
        waitFor { posted.isNotEmpty() }
        assertEquals(listOf("Sale", "Sale today"), posted.single().texts())

        posted.single().contentIntent.send()
        Robolectric.buildActivity(Activity::class.java, shadowOf(app).nextStartedActivity).create()
        waitFor { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("https://shop.example.com/sale", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(0, posted.size)
        waitFor { "Action sale" in campaignEvents() }
    }

    @Test
    fun dismissingDropsTheKeptMessageTheOthersAreRedisplayedAfterARestart() {
        startGrow()
        push("campaign" to "elsewhere", "title" to "Not ours")
        push(grow("sale", "Sale"))
        push(grow("news", "News"))
        waitFor { posted.size == 2 }
        assertEquals(listOf("Sale", "News"), posted.map { it.texts()[0] })

        posted.first { it.texts()[0] == "Sale" }.deleteIntent.send()
        waitFor { posted.size == 1 }
        Grow.shutdown()
        notificationManager.cancelAll()
        startGrow()
        waitFor { posted.isNotEmpty() }
        assertEquals(listOf("News"), posted.map { it.texts()[0] })
    }
}
