/*
 * Checks LocalTriggerManager, which counts logged events against cached campaigns' trigger
 * conditions. It sends triggered, cancelled or error events through a CampaignEventManager. The
 * first test runs the whole SDK against TestServer. The others build a manager over a written
 * cache, an event manager that only records names, and Robolectric's AlarmManager. The manager
 * posts its work to a private handler, so each step idles that handler's looper before asserting.
 */
package ai.meldavex.campaign

import ai.meldavex.Grow
import ai.meldavex.GrowTestBase
import ai.meldavex.event.CampaignEventManager
import ai.meldavex.event.Event
import ai.meldavex.event.EventType
import ai.meldavex.inapp.InAppActivity
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.os.Handler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalTriggerManagerTest : GrowTestBase() {
    private val prefs = app.getSharedPreferences("GrowPreferences", Context.MODE_PRIVATE)
    private val campaigns = CampaignManager(context = app, sharedPreferences = prefs)
    private val alarms = app.getSystemService(AlarmManager::class.java)
    /**
     * A CopyOnWriteArrayList lets assertions read the list while the manager's handler is adding
     * to it.
     */
    private val sentEvents = CopyOnWriteArrayList<String>()
    private val eventManager = object : CampaignEventManager(context = app) {
        override fun sendCampaignTriggered(messageId: String) { sentEvents += "Triggered $messageId" }
        override fun sendCampaignCancelled(messageId: String) { sentEvents += "Cancelled $messageId" }
        override fun sendCampaignError(messageId: String, errorDescription: String) { sentEvents += "Error $messageId" }
    }

    private fun condition(name: String, more: String = "") = """{"name":"$name","type":"CustomEvent"$more}"""

    /** A manager over the cached [cached] campaigns, updated as after a server refresh. */
    private fun triggers(vararg cached: String): LocalTriggerManager {
        app.openFileOutput(CampaignManager.CACHE_FILENAME, Context.MODE_PRIVATE).use { it.write(cached.joinToString(",", "[", "]").toByteArray()) }
        // update() reads the cache as after a server refresh. idle() runs what that posted, so the
        // conditions are in place before any event is logged.
        return LocalTriggerManager(prefs, app, eventManager = eventManager, campaignManager = campaigns, alarmManager = alarms).also { it.update(); it.idle() }
    }

    /**
     * Reads the private handler by reflection and runs its looper until it is empty.
     */
    private fun LocalTriggerManager.idle() =
        shadowOf((LocalTriggerManager::class.java.getDeclaredField("handler").apply { isAccessible = true }.get(this) as Handler).looper).idle()

    private fun LocalTriggerManager.log(name: String, vararg parameters: Pair<String, String>) {
        // Folds each pair into the event's parameters, then idles, so counting has finished when
        // log returns.
        onEventLogged(parameters.fold(Event(name, EventType.CUSTOM)) { event, (key, value) -> event.put(key, value) })
        idle()
    }

    @Test
    fun customEventShowsTheTriggeredCampaign() {
        serveCampaigns(campaign("cart", trigger = """{"conditions":[${condition("add_to_cart")}]}"""), zipped = listOf("cart"))
        startGrow()
        Robolectric.buildActivity(Activity::class.java).setup()
        waitFor { server.callsTo("/api/campaigns").isNotEmpty() }
        Grow.Events.Custom.create("add_to_cart").put("product", "mug").send()
        started(InAppActivity::class.java)
        // Both Triggered and Displayed must reach /api/campaignEvents; the longer wait leaves time
        // for the display to be reported.
        waitFor(15) { sent("/api/campaignEvents").joinToString().let { it.contains("Triggered") && it.contains("Displayed") } }
    }

    @Test
    fun conditionsCountMatchingEventsUntilReached() {
        // Only add_to_cart events whose product is mug or poster count. hat and a visit event do
        // not. The second match reaches the threshold of 2 and triggers once, and a further match
        // sends nothing more.
        val manager = triggers(campaign("cart", trigger = """{"conditions":[${condition("add_to_cart",
            ""","key":"product","values":["mug","poster"],"valueType":"string","valueOperator":"==","threshold":2""")}]}"""))
        manager.log("add_to_cart", "product" to "mug")
        manager.log("add_to_cart", "product" to "hat")
        manager.log("visit", "product" to "mug")
        assertEquals(emptyList<String>(), sentEvents)
        manager.log("add_to_cart", "product" to "poster")
        assertEquals(listOf("Triggered cart"), sentEvents)
        manager.log("add_to_cart", "product" to "mug")
        assertEquals(listOf("Triggered cart"), sentEvents)
    }

    @Test
    fun limitAndFrequencyHoldBackDisplayedCampaigns() {
        val manager = triggers(
            campaign("daily", trigger = """{"frequency":{"period":86400,"limit":1},"conditions":[${condition("buy")}]}"""),
            campaign("once", trigger = """{"limit":1,"conditions":[${condition("buy")}]}"""))
        // Both campaigns trigger on the first buy. After display, once has used its limit of 1 and
        // is marked shown. daily is held back only within its 86400-second period and is never
        // marked shown.
        manager.log("buy")
        manager.onMessageDisplayed("daily")
        manager.onMessageDisplayed("once")
        manager.log("buy")
        assertEquals(listOf("Triggered daily", "Triggered once"), sentEvents)
        assertTrue(campaigns.isMarkedAsShown("once"))
        assertFalse(campaigns.isMarkedAsShown("daily"))
        // A day after the first display the period is over.
        prefs.edit().putLong("firstDisplayedOndaily", Date().time - 86_401_000).commit()
        manager.log("buy")
        assertEquals(listOf("Triggered daily", "Triggered once", "Triggered daily"), sentEvents)
    }

    @Test
    fun cancelConditionsCancelAWaitingCampaign() {
        // With a delay of 60, leave schedules an alarm instead of triggering the display at once.
        val manager = triggers(campaign("later", trigger = """{"delay":60,"conditions":[${condition("leave")}],"cancelConditions":[${condition("purchase")}]}"""))
        manager.log("leave")
        assertEquals(1, shadowOf(alarms).scheduledAlarms.size)
        // purchase matches the cancel condition, which sends Cancelled and removes the scheduled
        // alarm.
        manager.log("purchase")
        assertEquals(listOf("Triggered later", "Cancelled later"), sentEvents)
        assertEquals(0, shadowOf(alarms).scheduledAlarms.size)
        // A delay expiry that arrives for the cancelled campaign sends an error instead of showing
        // it.
        manager.onDelayExpired("later")
        manager.idle()
        assertEquals("Error later", sentEvents.last())
    }
}
