package ai.meldavex.device

import ai.meldavex.Grow
import ai.meldavex.GrowTestBase
import ai.meldavex.TestServer
import ai.meldavex.app.maker.viewer.MainActivity
import ai.meldavex.grow.R
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QaDeviceActivityTest : GrowTestBase() {
    /**
     * The exact message the screen must show whenever registration fails, whatever the cause.
     */
    private val failed = "Your device could not be registered, you can copy your device id to register it manually"

    private fun register(uri: String): Activity =
        Robolectric.buildActivity(QaDeviceActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get()
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun registersTheDeviceAsQa() {
        // The stub answers registration with 204 and no body, which must count as success.
        server.routes["/api/registerQaDevice"] = { TestServer.Reply(204) }
        startGrow()
        // The name is percent-encoded in the link, and the screen must show it decoded, as Ann's
        // phone.
        val screen = register("grow://qa?name=Ann%27s%20phone&token=t1")
        assertEquals(listOf("Ann's phone", Grow.Device.deviceId), listOf(screen.text(R.id.text_name), screen.text(R.id.text_device_id)))
        waitFor { screen.text(R.id.text_message) == "You have successfully registered your device!" }
        // Exactly one registration request must have been sent, and its JSON body must hold the
        // decoded name and the token.
        val body = JSONObject(sent("/api/registerQaDevice").single())
        assertEquals(listOf("Ann's phone", "t1"), listOf(body.getString("name"), body.getString("token")))
        val debug = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        assertEquals("True", debug.findViewById<TextView>(R.id.text_qa_device_value)!!.text)

        screen.findViewById<View>(R.id.button_copy_to_clipboard)!!.performClick()
        assertEquals(Grow.Device.deviceId, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        screen.findViewById<View>(R.id.button_back_to_app)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun failsWithoutNameOnErrorStatusOrOffline() {
        startGrow()
        // With no name, the failure shows without waiting and no request is made, since the count
        // below stays at one after the next registration.
        assertEquals(failed, register("grow://qa?token=t1").text(R.id.text_message))
        // Here a request is sent but registration still fails, so the message can only be awaited
        // after the reply.
        val screen = register("grow://qa?name=Ann")
        waitFor { screen.text(R.id.text_message) == failed }
        assertEquals(1, server.callsTo("/api/registerQaDevice").size)
        // With the active network removed, the failure must again show at once and the request
        // count must not grow.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(failed, register("grow://qa?name=Ann").text(R.id.text_message))
        assertEquals(1, server.callsTo("/api/registerQaDevice").size)
    }
}
