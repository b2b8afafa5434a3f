package ai.meldavex.util

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BlacklistManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun theServersBlacklistIsKeptAcrossStarts() {
        BlacklistManager(context = app).updateAndSave(JSONObject("""{"blacklist":{"events":["a"],"attributes":["k"],"allEvents":0}}"""))
        val blacklist = BlacklistManager(context = app)
        assertTrue(blacklist.isEventBlacklisted("a") && blacklist.isAttributeBlacklisted("k"))
        assertFalse(blacklist.isEventBlacklisted("b") || blacklist.isAttributeBlacklisted("a") || blacklist.areAllEventsBlacklisted())

        blacklist.updateAndSave(JSONObject("""{"blacklist":{"allEvents":1,"allAttributes":1}}"""))
        assertTrue(blacklist.isEventBlacklisted("b") && blacklist.isAttributeBlacklisted("x") && blacklist.areAllAttributesBlacklisted())

        // A configuration without a blacklist clears it, also for the next start.
        blacklist.updateAndSave(JSONObject("{}"))
        val cleared = BlacklistManager(context = app)
        assertFalse(blacklist.isEventBlacklisted("a") || cleared.isEventBlacklisted("a") || cleared.areAllAttributesBlacklisted())
        assertEquals(emptyList<String>(), cleared.getBlacklistedAttributes())
    }
}
