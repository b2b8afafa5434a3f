/*
 * Tests RequestManager against a local TestServer: how long a fetched configuration is reused, a
 * configuration reply that is not JSON, server refusals that pause requests, and behaviour while
 * offline. Each test drives the manager's callback methods through await and then checks the
 * server's recorded calls or the preferences the manager shares with the test.
 */
package ai.meldavex.network

import ai.meldavex.Configuration
import ai.meldavex.Grow
import ai.meldavex.TestServer
import ai.meldavex.event.Event
import ai.meldavex.util.NetworkStateMonitor
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RequestManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The tests edit the manager's stored keys here directly, to set up a stale configuration or
     * clear a request pause.
     */
    private val prefs = app.getSharedPreferences("GrowPreferences", Context.MODE_PRIVATE)
    private val server = TestServer().apply {
        json("/api/configuration", """{"domain":"$hostPort","appLaunchTimeOut":30}""")
        json("/api/events", "{}")
    }
    private val manager = RequestManager(
        Grow.ConfigurationBuilder("key").setConfigurationDomain(server.hostPort).setUrlProtocol("http")
            .setIsTestModeEnabled(true).build() as Configuration,
        prefs, requestSender = RequestSender(retryDelay = 1, maxAttempts = 1, deviceId = "dev", apiKey = "key"), context = app)

    @After
    fun close() {
        manager.shutdown()
        server.close()
    }

    /** Runs [call] and waits for the value its callback gets. */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T =
        ArrayBlockingQueue<Result<T>>(1).also { queue -> call { queue.put(Result.success(it)) } }.poll(10, TimeUnit.SECONDS)!!.getOrThrow()

    /**
     * Gives the error text the send callback reports, or null when the send succeeded.
     */
    private fun sendEvent() = await<String?> { done -> manager.sendEventsAsync(listOf(Event("a"))) { _, error -> done(error) } }

    @Test
    fun theConfigurationIsKeptForFourHours() {
        server.json("/api/configuration", """{"domain":"${server.hostPort}","appLaunchTimeOut":30,"isQaDevice":false}""")
        // The configuration reply names the server itself as domain, so the returned domain equals
        // server.hostPort.
        assertEquals(server.hostPort, await<String?> { done -> manager.getConfiguration { domain, _ -> done(domain) } })
        assertFalse(manager.isQaDevice)
        assertEquals(30, manager.getAppLaunchTimeOut())
        await<String?> { done -> manager.getConfiguration { domain, _ -> done(domain) } }
        // The second getConfiguration is answered from the kept configuration, so the server still
        // has one call.
        assertEquals(1, server.callsTo("/api/configuration").size)

        // Backdating the last update to one second past DELAY_CONFIGURATION_LIFETIME makes the
        // kept configuration stale, so the next call fetches again.
        prefs.edit().putLong(RequestManager.KEY_CONFIGURATION_LAST_UPDATED_AT,
            System.currentTimeMillis() - RequestManager.DELAY_CONFIGURATION_LIFETIME - 1000).commit()
        await<String?> { done -> manager.getConfiguration { domain, _ -> done(domain) } }
        assertEquals(2, server.callsTo("/api/configuration").size)
    }

    @Test
    fun aConfigurationReplyThatIsNotJsonIsAnError() {
        server.json("/api/configuration", "<html>down</html>")
        assertEquals("no configuration response", await<String?> { done -> manager.getConfiguration { _, error -> done(error) } })
    }

    @Test
    fun refusalsByTheServerStopRequestsForAWhile() {
        val hour = 3600_000L
        // Each refusal status pairs with the pause expected: 429 gives 24 hours, 403 gives 4
        // hours, 401 gives 365 days.
        for ((status, pause) in listOf(429 to 24 * hour, 403 to 4 * hour, 401 to 365 * 24 * hour)) {
            // Clearing the pause left by the previous round lets this round's first send reach the
            // server.
            prefs.edit().remove(RequestManager.KEY_REQUEST_ALLOWED_FROM).commit()
            server.json("/api/events", "{}", status)
            val calls = server.callsTo("/api/events").size
            assertTrue(sendEvent() != null)
            // The pause end must fall within a minute of now plus the pause; for 403 that is now
            // plus 14,400,000 ms.
            assertTrue("$status", abs(manager.requestAllowedFrom!!.time - System.currentTimeMillis() - pause) < 60_000)
            assertEquals(RequestManager.ERROR_REQUEST_NOT_ALLOWED, sendEvent())
            // The refused second send never reached the server, so only the first send added a
            // call.
            assertEquals(calls + 1, server.callsTo("/api/events").size)
        }
    }

    @Test
    fun nothingIsRequestedWhileOffline() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // A new monitor is built after the network is removed, so it starts out offline.
        manager.networkStateMonitor = NetworkStateMonitor(app)
        assertEquals(RequestManager.ERROR_NO_INTERNET_CONNECTION, sendEvent())
        assertEquals(RequestManager.ERROR_NO_INTERNET_CONNECTION, await<String?> { done -> manager.initialize(done) })
        assertTrue(server.calls.isEmpty())
    }
}
