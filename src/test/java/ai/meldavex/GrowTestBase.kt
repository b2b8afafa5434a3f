package ai.meldavex

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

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

    /** Starts Grow against the server, after stopping the one an app test (ConfigViewerApplication) left running. */
    fun startGrow(configure: Grow.ConfigurationBuilder.() -> Unit = {}) = Grow.shutdown().also { Grow.start(app,
        Grow.ConfigurationBuilder("test-key").setConfigurationDomain(server.hostPort).setUrlProtocol("http")
            .setIsTestModeEnabled(true).apply(configure).build()) }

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

    /** Serves [campaigns] (JSON objects) at /api/campaigns and, for each of [zipped], a zip with an index.html at /api/campaign/{id}. */
    fun serveCampaigns(vararg campaigns: String, zipped: List<String> = emptyList()) {
        server.json("/api/campaigns", campaigns.joinToString(",", "[", "]"))
        zipped.forEach { server.routes["/api/campaign/$it"] = { TestServer.Reply(200, zip("index.html" to "<p>$it</p>"), "application/zip") } }
    }

    /** Starts, as the system does, the next activity the SDK asks for once it is [cls]. */
    fun <T : Activity> started(cls: Class<T>, seconds: Int = 10): ActivityController<T> {
        var intent: android.content.Intent? = null
        waitFor(seconds) {
            intent = intent ?: shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == cls.name }
            intent != null
        }
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** The items (events, attributes) sent to [path] so far, as JSON text. */
    fun sent(path: String) = server.callsTo(path).map { it.body }

    companion object {
        /** A campaign as /api/campaigns lists it (type 1 in-app, 2 notification), running from 2024 to 2100. */
        fun campaign(id: String, type: Int = 1, trigger: String? = null, contents: String = "{}") =
            """{"id":"$id","type":$type,"start":"2024-01-01T00:00:00.000+0000","end":"2100-01-01T00:00:00.000+0000",""" +
                """"contents":$contents${trigger?.let { ",\"trigger\":$it" } ?: ""}}"""

        /** A zip archive of [files] (name to text). */
        fun zip(vararg files: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip -> files.forEach { zip.putNextEntry(ZipEntry(it.first)); zip.write(it.second.toByteArray()) } }
        }.toByteArray()
    }

    @After
    fun stopGrow() {
        Grow.shutdown()
        server.close()
    }
}
