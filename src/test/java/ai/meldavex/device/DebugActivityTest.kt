/*
 * Drives DebugActivity under Robolectric in two states. In the first, the SDK has started and
 * received its configuration, so the screen must show version, server status, identity rows and
 * flags, and its buttons must update, copy, share and leave. In the second, nothing was started,
 * so the screen must report that it is not initialized. The extension helpers read a view's text,
 * click a view, or pair a label's text with the drawable resource its background was created from,
 * which is how the valid and invalid flag styles are told apart.
 */
package ai.meldavex.device

import ai.meldavex.Grow
import ai.meldavex.GrowTestBase
import ai.meldavex.app.maker.viewer.MainActivity
import ai.meldavex.grow.R
import ai.meldavex.mainManager
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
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
class DebugActivityTest : GrowTestBase() {
    /**
     * Each call builds a new activity through its full setup, with an ACTION_VIEW intent that has
     * no data.
     */
    private fun open(): Activity = Robolectric.buildActivity(DebugActivity::class.java, Intent(Intent.ACTION_VIEW)).setup().get()
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()
    private fun Activity.flag(id: Int) = findViewById<TextView>(id)!!.let { it.text.toString() to shadowOf(it.background).createdFromResId }

    @Test
    fun showsTheSdkStateAndItsButtonsWork() {
        startGrow()
        // The screen is opened only once the request manager reports a configuration update, so
        // the server lines asserted below have a state to show.
        waitFor { mainManager?.requestManager?.configurationLastUpdatedAt != null }
        val screen = open()
        assertEquals("Grow SDK v1.3.6", screen.text(R.id.text_grow_version))
        assertTrue(screen.text(R.id.text_server_info_authenticated).startsWith("Authenticated with server on "))
        assertEquals("Can send requests", screen.text(R.id.text_server_info_requests))
        assertEquals("Connected to network", screen.text(R.id.text_server_info_network))
        assertEquals(R.drawable.ic_circle_check, shadowOf(screen.findViewById<ImageView>(R.id.icon_authenticated)!!.drawable).createdFromResId)
        // The identity rows must show, in order, the test's API key, the application's package
        // name as bundle id, and the SDK's device id.
        assertEquals(listOf("test-key", app.packageName, Grow.Device.deviceId),
            listOf(R.id.text_api_key_value, R.id.text_bundle_id_value, R.id.text_device_id_value).map { screen.text(it) })
        assertEquals("True" to R.drawable.rounded_background_valid, screen.flag(R.id.text_analytics_enabled_value))
        assertEquals("False" to R.drawable.rounded_background_invalid, screen.flag(R.id.text_qa_device_value))

        // The flag is checked only after the update button is pressed, so the assertion covers
        // that button's re-reading of the device info.
        Grow.Device.setAnalyticsEnabled(false)
        waitFor { !Grow.Device.analyticsEnabled }
        screen.click(R.id.button_update_device_info)
        assertEquals("False" to R.drawable.rounded_background_invalid, screen.flag(R.id.text_analytics_enabled_value))

        screen.click(R.id.button_copy_device_id_to_clipboard)
        assertEquals(Grow.Device.deviceId, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        screen.click(R.id.button_share_device_info)
        // Sharing starts an intent whose EXTRA_INTENT extra holds the intent with the shared text,
        // and that text must run from the API key block into the Bundle ID heading.
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("API Key:\ntest-key\n\nBundle ID:"))
        screen.click(R.id.button_back_to_app)
        // Back to app must start MainActivity and finish the debug screen.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun reportsNotInitializedBeforeStart() {
        // Without startGrow, the authenticated line must read Not initialized and the network line
        // must be hidden.
        val screen = open()
        assertEquals("Not initialized", screen.text(R.id.text_server_info_authenticated))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.text_server_info_network)!!.visibility)
        assertEquals("Back to app", screen.text(R.id.button_back_to_app))
    }
}
