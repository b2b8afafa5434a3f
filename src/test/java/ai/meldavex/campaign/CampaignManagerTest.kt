/*
 * Checks CampaignManager over a campaign cache file written straight into app storage. It covers
 * which campaigns count as pending in-app messages or as local triggers, and how the pending,
 * shown and error marks kept in GrowPreferences change that. The ended campaign is built by
 * replacing 2100 with 2020 in the JSON from campaign().
 */
package ai.meldavex.campaign

import ai.meldavex.GrowTestBase.Companion.campaign
import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CampaignManagerTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val manager = CampaignManager(context = app, sharedPreferences = app.getSharedPreferences("GrowPreferences", Context.MODE_PRIVATE))
    private val trigger = """{"conditions":[{"name":"buy","type":"CustomEvent"}]}"""

    /**
     * Writes raw text under the cache name CampaignManager reads, so any content can be set up,
     * including text that is not JSON.
     */
    private fun cache(text: String) = app.openFileOutput(CampaignManager.CACHE_FILENAME, Context.MODE_PRIVATE).use { it.write(text.toByteArray()) }

    @Test
    fun pendingAndTriggeredCampaignsFollowTheMarks() {
        cache(listOf(campaign("welcome"), campaign("ended").replace("2100", "2020"), campaign("cart", trigger = trigger),
            campaign("note", type = 2, trigger = trigger)).joinToString(",", "[", "]"))
        // ended appears in neither list. Untriggered campaigns are pending, and triggered ones are
        // local triggers, including note of type 2.
        assertEquals(listOf("welcome"), manager.getPendingInAppMessages().map { it.id })
        assertEquals(listOf("cart", "note"), manager.getLocalTriggerMessages().map { it.id })
        // Marking a triggered campaign pending adds it to the pending list after the untriggered
        // one.
        manager.markAsPending("cart")
        assertEquals(listOf("welcome", "cart"), manager.getPendingInAppMessages().map { it.id })
        // Shown marks take campaigns off both lists and also clear cart's pending mark.
        manager.markAsShown("welcome")
        manager.markAsShown("cart")
        assertFalse(manager.isMarkedAsPending("cart"))
        assertEquals(emptyList<String>(), manager.getPendingInAppMessages().map { it.id })
        assertEquals(listOf("note"), manager.getLocalTriggerMessages().map { it.id })
    }

    @Test
    fun errorMarksOutliveTheCache() {
        cache("[${campaign("welcome")}]")
        assertEquals("welcome", manager.getMessage("welcome")?.id)
        assertFalse(manager.isMarkedAsError("welcome"))
        manager.markAsError("welcome")
        // clearCache drops the messages, but the error mark is kept apart from the cache and
        // survives.
        manager.clearCache()
        assertNull(manager.getMessage("welcome"))
        assertTrue(manager.isMarkedAsError("welcome"))
        // An unreadable cache yields an empty list instead of an exception.
        cache("not json")
        assertEquals(emptyList<Campaign>(), manager.getPendingInAppMessages())
    }
}
