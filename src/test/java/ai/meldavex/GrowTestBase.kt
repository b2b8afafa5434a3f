package ai.meldavex

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * For the SDK's tests: a local server that takes every /api/ request the way the backend does, Grow
 * started against it as a host app starts it (test mode, plain HTTP), and stopped after each test.
 */
abstract class GrowTestBase {
    val app: Application = ApplicationProvider.getApplicationContext()
    val server = TestServer().apply {
        for (path in listOf("/api/events", "/api/campaignEvents", "/api/attributes", "/api/deviceInfo")) json(path, "{}")
        json("/api/campaigns", "[]")
        routes["/api/configuration"] = { TestServer.Reply(200, """{"domain":"$hostPort","appLaunchTimeOut":60}""".toByteArray()) }
    }

    fun startGrow(configure: Grow.ConfigurationBuilder.() -> Unit = {}) = Grow.start(app,
        Grow.ConfigurationBuilder("test-key").setConfigurationDomain(server.hostPort).setUrlProtocol("http")
            .setIsTestModeEnabled(true).apply(configure).build())

    /** Runs the main looper along with real time until [condition] holds, for at most [seconds]. */
    fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
        }
        assertTrue("condition not met within $seconds s", condition())
    }

    /** Moves the clock [seconds] ahead a second at a time, so the SDK's delayed sends (events 1 s, device info 5 s, attributes 10 s) come due. */
    fun advance(seconds: Int) = repeat(seconds) { Thread.sleep(40); shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS) }

    /** The items (events, attributes) sent to [path] so far, as JSON text. */
    fun sent(path: String) = server.callsTo(path).map { it.body }

    @After
    fun stopGrow() {
        Grow.shutdown()
        server.close()
    }
}
