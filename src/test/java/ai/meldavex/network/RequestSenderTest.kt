package ai.meldavex.network

import ai.meldavex.TestServer
import ai.meldavex.util.NetworkStateMonitor
import ai.meldavex.util.sha256
import android.app.Application
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RequestSenderTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = TestServer()
    private val sender = RequestSender(retryDelay = 10, maxAttempts = 3, deviceId = "dev", apiKey = "key",
        sdkVersion = "1.3.6", appVersion = "2.0", packageName = "com.example")

    private val request = object : Request(Method.POST, "/api/x", Type.PROTOCOL, server.hostPort, "http") {
        override val body: JSONObject = JSONObject().put("a", 1)
        override fun notifyResult() {}
    }

    @After
    fun close() = server.close()

    private fun attemptsFor(status: Int): Int {
        server.calls.clear()
        server.json("/api/x", """{"ok":1}""", status)
        assertEquals(status, sender.send(request)!!.code)
        return server.calls.size
    }

    @Test
    fun serverErrorsAreRetriedButClientErrorsAreNot() {
        assertEquals(3, attemptsFor(500))
        assertEquals(1, attemptsFor(404))
        assertEquals(1, attemptsFor(429))
        assertEquals(1, attemptsFor(200))
        assertEquals("""{"ok":1}""", sender.send(request)!!.string)
        assertEquals("""{"a":1}""", server.calls.last().body)

        // Offline, a failed request is not tried again.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        sender.networkStateMonitor = NetworkStateMonitor(app)
        assertEquals(1, attemptsFor(500))
    }

    @Test
    fun anAssetDownloadCutShortFailsAndLeavesNoFile() {
        val socket = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        // Each reply promises a chunk of 1024 bytes, sends 2 and hangs up.
        thread(isDaemon = true) {
            runCatching { while (true) socket.accept().use { it.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nPK".toByteArray()) } }
        }
        val request = CampaignAssetsRequest("cut", "127.0.0.1:${socket.localPort}", "http", 2, "eng", true) { _, _ -> }
        assertNull(RequestSender(retryDelay = 10, maxAttempts = 3, context = app).send(request))
        assertFalse(File(app.externalCacheDir, "grow_downloads/cut.zip").exists())
        socket.close()
    }

    @Test
    fun eachRequestCarriesTheSignedAuthorization() {
        attemptsFor(200)
        val headers = server.calls.single().headers
        assertEquals("application/json", headers["Content-type"] ?: headers["Content-Type"])
        val fields = headers["Authorization"]!!.removePrefix("FA ").split(',')
        assertEquals(listOf("APP_" + "com.example::android".sha256().take(10), "dev", "key", "1.3.6", "2.0"), fields.take(5))
        assertTrue(fields[5].toLong() in System.currentTimeMillis() - 60_000..System.currentTimeMillis())
        assertEquals(44, fields[6].length)
        assertFalse(headers.containsKey("Is-qa-device"))

        sender.setIsQaDevice(true)
        attemptsFor(200)
        assertEquals("1", server.calls.single().headers["Is-qa-device"])
    }
}
