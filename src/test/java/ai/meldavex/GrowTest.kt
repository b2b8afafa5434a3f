/*
 * Robolectric tests that drive Grow through its public calls against GrowTestBase's local server,
 * then check the request bodies that reached it and the preferences the SDK stored. The SDK sends
 * from other threads and after delays, so each check either polls with waitFor or first moves the
 * clock with advance. Activities come from Robolectric, and network, notification and package
 * state come from shadows.
 */
package ai.meldavex

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat

/** One test per job of the SDK's data side, through Grow's public calls as a host app makes them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GrowTest : GrowTestBase() {
    /**
     * Grow's own preferences file, read back to see what the configuration reply stored.
     */
    private val prefs get() = app.getSharedPreferences("GrowPreferences", Context.MODE_PRIVATE)

    /**
     * All bodies posted to /api/events, joined into one text so a check can search across batches.
     */
    private fun events() = sent("/api/events").joinToString()
    /**
     * Event names in send order, duplicates included, so they can be counted. The regex needs word
     * characters only, so add_to_cart matches.
     */
    private fun names() = Regex("\"name\":\"(\\w+)\"").findAll(events()).map { it.groupValues[1] }.toList()
    /**
     * setup creates, starts and resumes the activity, which moves the app to the foreground.
     */
    private fun foreground() = Robolectric.buildActivity(Activity::class.java).setup()

    @Test
    fun startFetchesTheConfigurationAndSendsSessionEvents() {
        // The configuration points the domain back at this server and sets a 45 s launch timeout
        // and the blacklists. Each of these is checked below in the stored preferences.
        server.routes["/api/configuration"] = { TestServer.Reply(200, """{"domain":"${server.hostPort}","appLaunchTimeOut":45,
            "blacklist":{"events":["hidden"],"attributes":["secret"]}}""".toByteArray()) }
        startGrow()
        val screen = foreground()
        // A first start sends Installed and Launched, and the resumed activity adds Foregrounded.
        waitFor { names().containsAll(listOf("Installed", "Launched", "Foregrounded")) }
        assertEquals(server.hostPort, prefs.getString("domain", null))
        assertEquals(45, prefs.getInt("appLaunchTimeOut", 0))
        assertTrue(prefs.getString("blacklist", "")!!.contains("hidden"))
        // A rotation recreates the activity: the app stays in the foreground.
        screen.recreate()
        // Stopping the only activity takes the app to the background.
        screen.pause().stop()
        waitFor { "Backgrounded" in names() }
        // Two more seconds give a late duplicate time to arrive before counting. Despite the
        // recreate, each transition must appear exactly once.
        advance(2)
        assertEquals(listOf(1, 1), listOf("Foregrounded", "Backgrounded").map { name -> names().count { it == name } })

        // A second start of the same version is no install; after reset it is one again.
        Grow.shutdown()
        startGrow()
        foreground()
        waitFor { names().count { it == "Foregrounded" } == 2 }
        // After the restart, Installed and Launched each still count one, while Foregrounded has
        // reached two.
        assertEquals(listOf(1, 1), listOf("Installed", "Launched").map { name -> names().count { it == name } })
        Grow.reset()
        Grow.shutdown()
        startGrow()
        // No activity is resumed after this start, so only a second Installed is awaited.
        waitFor { names().count { it == "Installed" } == 2 }
    }

    @Test
    fun aVersionChangeIsAnUpdateAndALongBackgroundANewSession() {
        // With appLaunchTimeOut 0, any return from the background is a new session.
        server.routes["/api/configuration"] = { TestServer.Reply(200, """{"domain":"${server.hostPort}","appLaunchTimeOut":0}""".toByteArray()) }
        startGrow()
        // Waits until the zero timeout is stored, so it is in force before the activity runs.
        waitFor { prefs.getInt("appLaunchTimeOut", -1) == 0 }
        val screen = foreground()
        screen.pause().stop()
        // A few milliseconds in the background already exceed a zero timeout.
        Thread.sleep(5)
        screen.start().resume()
        // Two Launched events: the first start and the return.
        waitFor { names().count { it == "Launched" } == 2 }
        // Waits until Installed has left the on-disk events buffer before shutting down.
        waitFor { "Installed" !in app.filesDir.resolve("events_buffer.grow").readText() }

        Grow.shutdown()
        // Changing versionName makes the next start one of a new version.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.0"
        startGrow()
        waitFor { "Updated" in names() }
        // A new version sends Updated, and Installed is not sent again.
        assertEquals(1, names().count { it == "Installed" })
    }

    @Test
    fun customAndLocationEventsAreSentWithTheirValues() {
        server.routes["/api/configuration"] = { TestServer.Reply(200, """{"domain":"${server.hostPort}","blacklist":{"events":["hidden"]}}""".toByteArray()) }
        startGrow()
        waitFor { "Installed" in names() }
        // Names and keys are lowercased when sent: Add_To_Cart goes as add_to_cart, and Product
        // goes as product.
        Grow.Events.Custom.create("Add_To_Cart").put("Product", "mug").send()
        Grow.Events.Custom.send("hidden")
        // 48.85 must appear in the event as lat.
        Grow.Events.Location.send(Location("gps").apply { latitude = 48.85; longitude = 2.35; time = System.currentTimeMillis() })
        waitFor { "Location" in names() && "add_to_cart" in names() }
        assertTrue(events().contains("\"product\":\"mug\"") && events().contains("\"lat\":48.85"))

        Grow.Device.setAnalyticsEnabled(false)
        Grow.Events.Custom.send("while_off")
        Grow.Events.Custom.send("last")
        Grow.Device.setAnalyticsEnabled(true)
        // An event sent while analytics is off is dropped, not buffered, so last arrives only
        // once.
        Grow.Events.Custom.send("last")
        waitFor { "last" in names() }
        assertFalse("hidden" in names() || "while_off" in names())
        assertEquals(1, names().count { it == "last" })
    }

    @Test
    fun attributesOfEachKindAreSentForTheUser() {
        server.routes["/api/configuration"] = { TestServer.Reply(200, """{"domain":"${server.hostPort}","blacklist":{"attributes":["secret"]}}""".toByteArray()) }
        startGrow()
        Grow.Device.setUserId("u1")
        Grow.Attributes.setString("Name", "Ann")
        Grow.Attributes.setNumber("score", 1.5)
        Grow.Attributes.setBoolean("vip", true)
        Grow.Attributes.setDate("born", SimpleDateFormat("yyyy-MM-dd").parse("2024-01-31"))
        Grow.Attributes.setString("secret", "x")
        // Attributes go out after a 10 s delay, so the clock moves 12 s.
        advance(12)
        waitFor { sent("/api/attributes").joinToString().contains("born") }
        val body = sent("/api/attributes").joinToString()
        // Each kind has its own type code: 1 string, 2 number, 3 boolean, 4 date. Every value is
        // sent as a string, and the date is sent in full ISO form with +0000.
        for (part in listOf("\"key\":\"name\",\"value\":\"Ann\",\"type\":1,\"userId\":\"u1\"", "\"value\":\"1.5\",\"type\":2",
            "\"value\":\"true\",\"type\":3", "\"value\":\"2024-01-31T00:00:00.000+0000\",\"type\":4")) assertTrue(part, body.contains(part))
        // The blacklisted key is never sent.
        assertFalse(body.contains("secret"))
    }

    @Test
    fun deviceInfoFollowsTheUserAndTheSwitches() {
        startGrow()
        Grow.Device.setUserId("u1")
        Grow.Device.setFirebasePushToken("token-1")
        Grow.Privacy.setTrackingAllowed(true)
        Grow.Device.update()
        // Moves past the 5 s device info delay.
        advance(12)
        waitFor { sent("/api/deviceInfo").any { it.contains("token-1") } }
        val info = sent("/api/deviceInfo").last()
        // Switches are sent as 1 or 0.
        for (part in listOf("\"userId\":\"u1\"", "\"trackingAllowed\":1", "\"analyticsEnabled\":1", "\"pushType\":2")) assertTrue(part, info.contains(part))
        assertEquals("u1", Grow.Device.userId)
        // Only the length of the generated device id is checked.
        assertEquals(36, Grow.Device.deviceId.length)
        assertTrue(Grow.Device.analyticsEnabled && Grow.Device.notificationsAllowed)

        Grow.Device.setAnalyticsEnabled(false)
        advance(12)
        waitFor { sent("/api/deviceInfo").last().contains("\"analyticsEnabled\":0") }
        // Once analytics is off, device info is sent without the userId.
        assertFalse(sent("/api/deviceInfo").last().contains("userId"))
        assertFalse(Grow.Device.analyticsEnabled)
    }

    @Test
    fun privacyRequestsAreSentEvenWithAnalyticsOff() {
        startGrow()
        Grow.Device.setAnalyticsEnabled(false)
        Grow.Privacy.requestToCollectData()
        Grow.Privacy.requestToEraseData()
        Grow.Privacy.requestToRemoveAccount()
        // Privacy requests go out as events even while analytics is off.
        waitFor { names().containsAll(listOf("Collect", "Erase", "Remove")) }
        assertTrue(events().contains("\"type\":4"))
    }

    @Test
    fun notificationAuthorizationRequestReportsTheAnswer() {
        startGrow()
        // With no activity to ask from, the current value comes at once, and later requests still ask.
        var early: Boolean? = null
        Grow.Device.requestNotificationAuthorization { early = it }
        // With no activity yet, the callback already ran before requestNotificationAuthorization
        // returned.
        assertEquals(true, early)
        val host = foreground().get()
        for (granted in listOf(true, false)) {
            var answer: Boolean? = null
            Grow.Device.requestNotificationAuthorization { answer = it }
            // Once an activity is resumed, a request starts a prompt activity, which is built here
            // from its intent as the system would build it.
            val intent = shadowOf(host).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            val prompt = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            val request = shadowOf(prompt).lastRequestedPermission
            // The prompt asks for POST_NOTIFICATIONS alone.
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
            // A device that refuses the permission turns the app's notifications off.
            shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(granted)
            // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
            prompt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(if (granted) 0 else -1))
            // The answer reaches the callback through the main looper.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(granted, answer)
            // The prompt finishes after either answer.
            assertTrue(prompt.isFinishing)
        }
    }

    @Test
    fun anUncaughtExceptionIsRecordedAndCountsAtTheNextStart() {
        startGrow()
        waitFor { "Installed" in names() }
        Grow.shutdown()
        startGrow()
        // Calls the default uncaught exception handler directly, as the runtime does on a crash.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        Grow.shutdown()
        startGrow()
        foreground()
        // Crashed is awaited after the next start, together with Launched.
        waitFor { "Crashed" in names() && "Launched" in names() }
    }

    @Test
    fun pendingDataGoesOutOnReconnection() {
        startGrow()
        waitFor { "Installed" in names() }
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        val network = manager.activeNetwork!!
        val online = manager.activeNetworkInfo
        // Clears the active network and tells every registered callback it was lost, so the SDK
        // sees the device as offline.
        connectivity.setActiveNetworkInfo(null)
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        Grow.Events.Custom.send("offline")
        Grow.Device.setUserId("u1")
        Grow.Attributes.setString("plan", "gold")
        advance(12)
        // While offline, nothing reaches any of the three endpoints.
        assertTrue(sent("/api/deviceInfo").isEmpty() && sent("/api/attributes").isEmpty() && "offline" !in names())

        connectivity.setActiveNetworkInfo(online)
        // Restores the network and calls onAvailable on each callback.
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        advance(12)
        waitFor { "offline" in names() && sent("/api/attributes").isNotEmpty() && sent("/api/deviceInfo").isNotEmpty() }
        // Pending device info goes out in exactly one send, carrying the user id set while
        // offline.
        assertTrue(sent("/api/deviceInfo").single().contains("u1"))
    }
}
