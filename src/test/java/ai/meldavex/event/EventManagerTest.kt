/*
 * Checks that events outlast server refusals and concurrent saving. The first test lets the server
 * refuse, queues an already expired location and 60 large custom events, then lets the server
 * accept. All 60 must then arrive in several size-limited batches and the location never. The
 * second test saves crash events from a second thread while the main thread sends custom events,
 * and all 200 must reach the server.
 */
package ai.meldavex.event

import ai.meldavex.Grow
import ai.meldavex.GrowTestBase
import ai.meldavex.mainManager
import android.app.Application
import android.location.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EventManagerTest : GrowTestBase() {
    @Test
    fun eventsAreBatchedAndKeptUntilTheServerTakesThem() {
        server.json("/api/events", "{}", 500)
        startGrow()
        // The fix is a minute older than EventManager.EXPIRATION_DELAY, so it must be dropped
        // rather than sent.
        Grow.Events.Location.send(Location("gps").apply { time = System.currentTimeMillis() - EventManager.EXPIRATION_DELAY - 60_000 })
        val value = "x".repeat(1000)
        // Sixty events each holding 1000 characters come to about 60 KB, more than one 51200-byte
        // batch, so at least two batches are needed.
        repeat(60) { Grow.Events.Custom.create("big").put("v", value).send() }
        waitFor { server.callsTo("/api/events").isNotEmpty() }
        advance(2)
        val refused = server.callsTo("/api/events").size

        // The next event starts a new round: what the server refused goes with it, in batches of at most 51200 bytes.
        server.json("/api/events", "{}")
        Grow.Events.Custom.send("next")
        waitFor { server.callsTo("/api/events").drop(refused).any { it.body.contains("\"next\"") } }
        advance(3)
        val taken = server.callsTo("/api/events").drop(refused).map { it.body }
        assertEquals(60, taken.sumOf { Regex("\"big\"").findAll(it).count() })
        assertTrue(taken.size >= 2 && taken.all { it.length < 52_000 })
        assertFalse(taken.any { it.contains("Location") })
    }

    @Test
    fun eventsSavedFromTwoThreadsAreAllKept() {
        startGrow()
        val crashes = Thread { repeat(100) { mainManager!!.eventManager.saveApplicationCrashed() } }.apply { start() }
        repeat(100) { Grow.Events.Custom.send("tap") }
        crashes.join()
        fun count(name: String) = sent("/api/events").sumOf { Regex("\"$name\"").findAll(it).count() }
        waitFor(20) { count("tap") == 100 && count("Crashed") == 100 }
    }
}
