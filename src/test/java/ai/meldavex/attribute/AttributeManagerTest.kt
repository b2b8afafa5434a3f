/*
 * Checks attribute batching end to end. Attributes set through Grow.Attributes are held, sent to
 * /api/attributes once the batching window passes, kept when the server answers 500, and sent
 * again after it answers 200. The test also shows which entries never reach the server: the one
 * set before a user id, the key with a dash, and the 65-character key.
 */
package ai.meldavex.attribute

import ai.meldavex.Grow
import ai.meldavex.GrowTestBase
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AttributeManagerTest : GrowTestBase() {
    @Test
    fun attributesAreBatchedPerWindowAndKeptUntilTheServerTakesThem() {
        // The first window fails with a 500, so the kept entries show up in the later request.
        server.json("/api/attributes", "{}", 500)
        startGrow()
        Grow.Attributes.setString("before_user", "x")
        Grow.Device.setUserId("u1")
        Grow.Attributes.setString("Plan", "gold")
        Grow.Attributes.setString("bad-key", "x")
        Grow.Attributes.setString("k".repeat(65), "x")
        Grow.Attributes.setNumber("n", 1)
        // advance(11) moves time past the batching window. The later advance(1) lets any request
        // still pending finish before refused is counted.
        advance(11)
        waitFor { server.callsTo("/api/attributes").isNotEmpty() }
        advance(1)
        // refused counts every request from the failing phase, so only the requests after them are
        // read below.
        val refused = server.callsTo("/api/attributes").size

        server.json("/api/attributes", "{}")
        Grow.Attributes.setString("plan", "gold")
        Grow.Attributes.setNumber("m", 2)
        advance(11)
        waitFor { server.callsTo("/api/attributes").size > refused }
        advance(11)
        // One request follows the recovery and carries the kept n together with plan and m. plan
        // appears once, so its two settings were merged and not sent twice.
        val taken = server.callsTo("/api/attributes").drop(refused).map { it.body }
        assertEquals(1, taken.size)
        for (key in listOf("plan", "n", "m")) assertTrue(key, taken[0].contains("\"key\":\"$key\""))
        assertEquals(1, Regex("\"plan\"").findAll(taken[0]).count())
        assertFalse(taken[0].contains("before_user") || taken[0].contains("bad-key") || taken[0].contains("kkk"))
    }
}
