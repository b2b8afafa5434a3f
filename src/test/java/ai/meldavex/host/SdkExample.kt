/*
 * Runs the Grow SDK inside a bare Application under Robolectric, turning each step verb that Host
 * does not know into one SDK call. run starts the SDK, lets Host settle, then passes Host the
 * steps property with step as the fallback. step returns false for an unknown verb, so Host fails
 * with its unknown step error. The screen field holds the one plain activity used to move the app
 * between foreground and background, and notification reads the last posted notification for the
 * push steps.
 */
package ai.meldavex.host

import ai.meldavex.Grow
import ai.meldavex.device.DebugActivity
import ai.meldavex.device.QaDeviceActivity
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.text.SimpleDateFormat

/**
 * A host app of the Grow SDK: a plain Application that starts Grow against -Dserver (host:port, the stub),
 * then makes the calls a host app makes, one step of -Dsteps each (see README), sharing StartApp's host.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class SdkExample {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Set by the foreground step and used by background; a background step before any foreground
     * does nothing, because the safe calls skip a null controller.
     */
    private var screen: ActivityController<Activity>? = null

    /**
     * The defaults apply when the apiKey or server property is absent, and requests go over plain
     * http to that host and port.
     */
    private fun start() = Grow.start(app, Grow.ConfigurationBuilder(System.getProperty("apiKey") ?: "sdk-example-key")
        .setConfigurationDomain(System.getProperty("server") ?: "127.0.0.1:8080")
        .setUrlProtocol("http")
        .setIsTestModeEnabled(true)
        .setIsVerboseEnabled(true)
        .build())

    /**
     * Only the exact text on counts as true; anything else, including an empty argument, turns the
     * setting off.
     */
    private fun onOff(arg: String) = arg == "on"

    /**
     * The most recently posted notification; the open and dismiss steps fail with an error when
     * none is showing.
     */
    private fun notification() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.lastOrNull() ?: error("No notification is showing")

    private fun step(verb: String, arg: String): Boolean {
        // The argument is split once at the first equals sign for the attribute steps; without
        // one, key is the whole argument and value is empty.
        val (key, value) = arg.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        // An event argument such as tap,screen=home becomes one custom event named tap with the
        // property screen set to home, and a user step with no argument passes null as the user
        // id.
        when (verb) {
            "start" -> start()
            // A thread of the host app throws, as a crash does; the uncaught exception handler sees it.
            "crash" -> Thread { throw IllegalStateException("crash step of the SDK example") }.apply {
                // join makes the step wait until the thread has died of its exception before
                // printing.
                start(); join(); println("[sdk] $name died of an uncaught exception")
            }
            "reset" -> Grow.reset()
            "shutdown" -> Grow.shutdown()
            "event" -> arg.split(',').let { parts ->
                parts.drop(1).fold(Grow.Events.Custom.create(parts[0])) { event, pair ->
                    pair.split('=', limit = 2).let { event.put(it[0], it.getOrElse(1) { "" }) }
                }.send()
            }
            "string" -> Grow.Attributes.setString(key, value)
            "number" -> Grow.Attributes.setNumber(key, value.toDouble())
            "boolean" -> Grow.Attributes.setBoolean(key, value.toBoolean())
            "date" -> Grow.Attributes.setDate(key, SimpleDateFormat("yyyy-MM-dd").parse(value))
            "user" -> Grow.Device.setUserId(arg.ifEmpty { null })
            "analytics" -> Grow.Device.setAnalyticsEnabled(onOff(arg))
            "tracking" -> Grow.Privacy.setTrackingAllowed(onOff(arg))
            "push-token" -> Grow.Device.setFirebasePushToken(arg)
            "update" -> Grow.Device.update()
            "collect" -> Grow.Privacy.requestToCollectData()
            "erase" -> Grow.Privacy.requestToEraseData()
            "remove-account" -> Grow.Privacy.requestToRemoveAccount()
            "location" -> Grow.Events.Location.send(Location("example").apply {
                // An argument such as 52.5,13.4 has no equals sign, so key holds all of it. Its
                // first part becomes the latitude, its second the longitude, and the fix is
                // stamped with the current time.
                latitude = key.split(',')[0].toDouble(); longitude = key.split(',')[1].toDouble(); time = System.currentTimeMillis()
            })
            "request-notifications" -> Grow.Device.requestNotificationAuthorization { println("[sdk] notifications allowed: $it") }
            "notification-settings" -> Grow.Device.openNotificationSettingsIfNeeded()
            "pause-inapp" -> Grow.Device.pauseInAppDisplaying()
            "resume-inapp" -> Grow.Device.resumeInAppDisplaying()
            "push" -> {
                // The argument is a path to a JSON file whose top-level entries become the message
                // data, each value turned into a string, so a nested object arrives as JSON text.
                val data = JSONObject(File(arg).readText())
                Grow.Device.processFirebaseMessage(RemoteMessage.Builder("example@gcm.googleapis.com")
                    .setData(data.keys().asSequence().associateWith { data.get(it).toString() }).build())
            }
            "open-push" -> notification().contentIntent.send()
            "dismiss-push" -> notification().deleteIntent.send()
            "foreground" -> screen = Robolectric.buildActivity(Activity::class.java).setup()
            "background" -> screen?.pause()?.stop()
            "debug", "qa" -> Robolectric.buildActivity(
                if (verb == "debug") DebugActivity::class.java else QaDeviceActivity::class.java,
                Intent(Intent.ACTION_VIEW, arg.takeIf { it.isNotEmpty() }?.let(Uri::parse))
            ).setup()
            else -> return false
        }
        return true
    }

    @Test
    fun run() {
        // The SDK is started before the host exists, so a start step calls Grow.start a second
        // time.
        start()
        val host = Host(compose, "sdk")
        host.settle()
        // Without a steps property the run only shows the starting screen.
        host.run(System.getProperty("steps") ?: "", ::step)
    }
}
