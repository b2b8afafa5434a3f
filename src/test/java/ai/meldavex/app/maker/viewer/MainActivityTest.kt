/*
 * Drives MainActivity end to end under Robolectric. Each test launches it through an Intent, with
 * or without a deep link whose configUrl points at the shared TestServer. It then reads the
 * Compose semantics tree and the WebViews under the window's decor view. serve() resets static
 * singletons and the stored configuration before serving the demo configuration and its two icons,
 * so every test begins at the entry screen. Later configurations are swapped in by serving
 * /demo.json again with other arguments to demo().
 */
package ai.meldavex.app.maker.viewer

import ai.meldavex.Grow
import ai.meldavex.GrowTestBase
import ai.meldavex.TestServer
import ai.meldavex.app.maker.viewer.cache.IconCacheManager
import ai.meldavex.device.RequestNotificationAuthorizationActivity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.FirebaseApp
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The viewer's jobs, run as the manifest joins them: ConfigViewerApplication, MainActivity, ConfigViewModel. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest : GrowTestBase() {
    /**
     * The empty rule starts no activity of its own; launch() creates the ActivityScenario, and the
     * rule then reads whatever Compose content that activity shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Null until launch() runs. close() ends only the scenario launched last, so a test that
     * launches twice closes the first one itself.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * A custom-scheme deep link whose configUrl query names the served demo configuration. It is a
     * getter, so the server's URL is read each time it is used.
     */
    private val link get() = "ai.meldavex.app.maker.viewer://demo?configUrl=${server.url("/demo.json")}"

    /** Home (cached SVG icon), Shop (cached PNG icon, header with logo and back action), News (keyword icon). */
    private fun demo(shop: String = "Shop", shopIcon: String = "/shop.png", more: String = "") = """{"config_version":1,
        "conf_file_url":"${server.url("/demo.json")}","auto_conf_polling":true,"display_settings_tab":true,
        "icons_to_download":[{"name":"home","url":"${server.url("/home.svg")}"},{"name":"shop","url":"${server.url(shopIcon)}"}],
        "sections":[{"title":"Home","icon_filename":"home","url":"${server.url("/home.html")}"},
          {"title":"$shop","icon_filename":"shop","url":"${server.url("/shop.html")}","header":{"title":{"logo_filename":"${server.url("/shop.png")}"},
            "left_buttons":[{"states":[{"action":{"type":"back"}}]}]}},
          {"title":"News","url":"${server.url("/news.html")}"}$more]}"""

    /**
     * Static state is cleared first, so icons and a stored configuration left by an earlier test
     * cannot make this one pass. Only then are the configuration and icon routes registered.
     */
    @Before
    fun serve() {
        forget(app)
        server.json("/demo.json", demo())
        server.routes["/home.svg"] = { TestServer.Reply(200, SVG.toByteArray(), "image/svg+xml") }
        // The PNG is built once per test as a 10 by 10 solid red bitmap, compressed at quality
        // 100. The same bytes are served on every fetch of /shop.png.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.routes["/shop.png"] = { TestServer.Reply(200, png.toByteArray(), "image/png") }
    }

    @After
    fun close() {
        scenario?.close()
    }

    /**
     * With no uri the intent stays a plain MAIN launch, which shows the entry screen. With a uri
     * it becomes ACTION_VIEW with the link as its data, which is the form a deep link arrives in.
     */
    private fun launch(uri: String? = null) {
        val intent = Intent(Intent.ACTION_MAIN).setClass(app, MainActivity::class.java)
        uri?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        scenario = ActivityScenario.launch(intent)
    }

    /**
     * Matches visible text or a content description, so icons and buttons labelled only by a
     * description are found as well.
     */
    private fun nodes(text: String) = compose.onAllNodes(hasText(text) or hasContentDescription(text))
    private fun shows(text: String) = nodes(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Taps only the first match, so a label shown more than once does not make the tap ambiguous.
     */
    private fun tap(text: String) = nodes(text).onFirst().performClick()
    /**
     * Loading counts as finished once News, the third section of demo(), is on screen.
     */
    private fun loadDemo() = launch(link).also { waitFor { shows("News") } }
    /**
     * Takes the next intent the application asked to start. Tests use it to check dialer, browser
     * and permission launches without leaving Robolectric.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity

    @Test
    fun startShowsTheEntryScreenWithFirebaseAndGrowStarted() {
        launch()
        waitFor { shows("Configuration URL") && shows("Load") }
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
        assertTrue(Grow.isInitialized())
    }

    @Test
    fun theEntryScreenLoadsTheTypedUrlAndTheKnownConfigurations() {
        launch()
        waitFor { shows("Configuration URL") }
        // Load with an empty field must leave the entry screen in place. Idling the main looper
        // lets any reaction to the tap run before the check.
        tap("Load")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shows("Configuration URL"))
        compose.onNode(hasSetTextAction()).performTextReplacement(server.url("/demo.json"))
        tap("Load")
        waitFor { shows("News") }

        // Reset returns to the entry screen. That screen now lists the loaded configuration as
        // Config 1, named from its config_version, together with its URL.
        tap("Settings")
        tap("Reset")
        waitFor { shows("Config 1") }
        assertTrue(shows(server.url("/demo.json")))
        tap("Config 1")
        waitFor { shows("News") }
        // Two calls show that choosing Config 1 fetched the configuration again instead of reusing
        // the stored copy.
        assertEquals(2, server.callsTo("/demo.json").size)
    }

    @Test
    fun deepLinksLoadTheirConfigurationAndUnsupportedLinksAreIgnored() {
        Grow.shutdown()
        startGrow()
        // An https link on a host the viewer does not support leaves the entry screen shown and
        // never fetches the configuration.
        launch("https://unknown.example/demo?configUrl=${server.url("/demo.json")}")
        waitFor { shows("Configuration URL") }
        assertTrue(server.callsTo("/demo.json").isEmpty())
        // Closed by hand, so the supported launch below is the only live activity.
        scenario?.close()

        loadDemo()
        // A supported link loads the configuration and reports a configuration_loaded event naming
        // demo.json to /api/events.
        waitFor { sent("/api/events").any { "configuration_loaded" in it && "demo.json" in it } }
    }

    @Test
    fun theConfiguredAppShowsTheTabBarAndTheSectionHeader() {
        loadDemo()
        listOf("Home", "Shop", "News", "Settings").forEach { assertTrue(it, shows(it)) }
        val icons = IconCacheManager.getInstance(app)
        // The home icon is served as a 24 by 24 SVG, yet the cached file decodes 72 pixels wide.
        // So the cache rasterises SVGs instead of storing them as sent.
        val home = BitmapFactory.decodeFile(icons.getCachedIconFile("home")!!.path)
        assertEquals(72, home.width)
        assertTrue(icons.hasIcon("shop"))

        // Before the Shop tab is selected, only its tab entry carries that name.
        assertEquals(1, nodes("Shop").fetchSemanticsNodes().size)
        tap("Shop")
        // The header's logo joins the tab's icon; the back button waits for a page to go back to.
        assertEquals(2, compose.onAllNodes(hasContentDescription("Shop"), useUnmergedTree = true).fetchSemanticsNodes().size)
        assertFalse(shows("Back"))
        // Phone links go to the dialer.
        val page = webViews().first()
        // Calls the page's WebViewClient directly; returning true means the WebView does not load
        // the tel: link itself.
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(page, "tel:+15550100"))
        assertEquals("tel:+15550100", nextStarted().dataString)
    }

    @Test
    fun tabsKeepTheirPagesAndADoubleTapReloads() {
        loadDemo()
        tap("Shop")
        // After visiting both tabs there are two WebViews, so switching back keeps Home's page
        // instead of rebuilding it.
        tap("Home")
        val pages = webViews()
        assertEquals(2, pages.size)
        val home = pages.single { shadowOf(it).lastLoadedUrl == server.url("/home.html") }
        // A tap on the page reaches the shown page, not the kept one.
        val touched = mutableListOf<WebView>()
        // Each page's parent records the touches it receives. The listener returns true, so it
        // consumes the event.
        pages.forEach { page -> (page.parent as View).setOnTouchListener { _, _ -> touched += page; true } }
        compose.onRoot().performTouchInput { click(center) }
        assertEquals(listOf(home), touched.distinct())
        // The page is moved away by hand so the next two taps can be told apart. A tap on the
        // selected tab keeps the current page, while a second tap reloads the section URL.
        home.loadUrl("about:blank")
        tap("Home")
        assertEquals("about:blank", shadowOf(home).lastLoadedUrl)
        tap("Home")
        assertEquals(server.url("/home.html"), shadowOf(home).lastLoadedUrl)
    }

    @Test
    fun settingsClearTheIconCacheAndRequestNotifications() {
        loadDemo()
        tap("Settings")
        // Clear empties the icon cache, which the view showed filled after loading.
        tap("Clear")
        assertFalse(IconCacheManager.getInstance(app).hasIcon("home"))
        // Request starts RequestNotificationAuthorizationActivity instead of asking for the
        // permission in place.
        tap("Request")
        assertEquals(RequestNotificationAuthorizationActivity::class.java.name, nextStarted().component?.className)
    }

    @Test
    fun theDefaultAppScreenOpensItsPageAndCloses() {
        loadDemo()
        // The entry is found by text or description, then opens an explanatory screen whose link
        // starts a browser intent and whose Close button dismisses it.
        tap("Default App Screen")
        assertTrue(shows("What is AppViewer?"))
        tap("Open nimbo.example")
        assertEquals("https://nimbo.example", nextStarted().dataString)
        tap("Close")
        assertFalse(shows("What is AppViewer?"))
    }

    @Test
    fun updatesAreShownOnResumeAndByPolling() {
        loadDemo()
        server.json("/demo.json", demo(shop = "Store"))
        // Stepping back to STARTED and then to RESUMED runs the resume check. That check fetches
        // /demo.json again and shows the renamed tab.
        scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor { shows("Store") }

        server.json("/demo.json", demo(shop = "Store", shopIcon = "/home.svg", more = """,{"title":"Account","url":"${server.url("/news.html")}"}"""))
        // In this version the shop icon points at /home.svg and a fourth section is added. With
        // auto_conf_polling on, 30 seconds of main-looper time bring in the polled update.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS)
        waitFor { shows("Account") }
        // The shop icon's new URL is fetched again.
        assertEquals(2, server.callsTo("/home.svg").size)
    }

    @Test
    fun aFailedLoadShowsTheErrorScreenAndRetryReloads() {
        loadDemo()
        // The new intent's configUrl names a path the server does not route. The running activity
        // shows the HTTP 404 error, and Retry leads back to the loaded sections.
        scenario!!.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link.replace("demo.json", "missing.json"))))
        }
        waitFor { shows("Failed to load configuration: HTTP 404 from configuration URL") }
        tap("Retry")
        waitFor { shows("News") }
    }

    private fun webViews(): List<WebView> {
        var root: View? = null
        // The root is read inside onActivity so the view tree is taken on the activity's thread.
        // all() then walks it parent first and keeps every WebView.
        scenario!!.onActivity { root = it.window.decorView }
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return all(root!!).filterIsInstance<WebView>()
    }

    companion object {
        /** Left half red, right half empty. */
        const val SVG = """<svg xmlns="http://www.w3.org/2000/svg" width="24" height="24"><rect width="12" height="24" fill="#f00"/></svg>"""

        /**
         * Robolectric keeps statics across tests: the icon cache and the view model factory would keep the first test's
         * application (and its stored configuration). Each test starts on its own.
         */
        fun forget(app: android.app.Application) {
            // Clears the singleton field by reflection, so the next getInstance builds a new cache
            // against the current application.
            IconCacheManager::class.java.getDeclaredField("INSTANCE").run { isAccessible = true; set(null, null) }
            // The factory's cached instance is cleared the same way, or it would keep handing out
            // view models bound to the earlier application.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
            ConfigurationStore(app).clear()
        }
    }
}
