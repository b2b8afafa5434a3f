/*
 * Checks, one piece at a time, the parts under the viewer screen. These are ConfigurationParser's
 * defaults and field reads, colour parsing, DeepLinkHandler's scheme and URL rules, the
 * configuration's content hash, ConfigurationStore, ConfigViewModel's update check, and
 * IconCacheManager. Each test starts from MainActivityTest.forget, so singletons and stored state
 * from other tests are gone. stop() shuts Grow down and closes this class's own TestServer.
 * parse() always passes a fixed source URL, which stands in for conf_file_url when the JSON has
 * none.
 */
package ai.meldavex.app.maker.viewer

import ai.meldavex.Grow
import ai.meldavex.TestServer
import ai.meldavex.app.maker.viewer.cache.IconCacheManager
import android.app.Application
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.TimeUnit

/** The rules the viewer's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewerRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = TestServer()
    /**
     * A route that replies with the shared SVG, whose left half is red. Every icon path a test
     * registers reuses it.
     */
    private val svg = { TestServer.Reply(200, MainActivityTest.SVG.toByteArray(), "image/svg+xml") }

    @Before
    fun fresh() = MainActivityTest.forget(app)

    @After
    fun stop() {
        Grow.shutdown()
        server.close()
    }

    /**
     * The second argument is the URL the JSON came from; theParserFillsDefaults shows it becomes
     * confFileUrl when the JSON names none.
     */
    private fun parse(json: String) = ConfigurationParser.parse(json, "http://source/conf.json")

    @Test
    fun theParserFillsDefaults() {
        // A single empty section is enough to show every top-level default: version 0, polling
        // off, no icons and no tab bar style.
        val parsed = parse("""{"sections":[{}]}""")
        val config = parsed.configuration
        assertEquals(0, config.configVersion)
        assertEquals("http://source/conf.json", config.confFileUrl)
        assertFalse(config.autoConfPolling)
        assertEquals(false, config.displaySettingsTab)
        assertNull(config.iconsToDownload)
        assertNull(config.tabBarStyle)
        assertEquals(0, parsed.defaultTabIndex)
        val section = config.sections.single()
        // An untitled section gets a generated title, and its icon name is an empty string rather
        // than null.
        assertEquals("Tab 1", section.title)
        assertEquals("", section.iconFilename)
        assertFalse(section.hasHeader || section.headerHasBackAction)
        // default_section is read from sections_loading as given. Here 2 stays 2 even though the
        // configuration has no sections.
        assertEquals(2, parse("""{"conf_file_url":"http://x/c.json","sections_loading":{"default_section":2}}""").defaultTabIndex)
        assertEquals("http://x/c.json", parse("""{"conf_file_url":"http://x/c.json"}""").configuration.confFileUrl)
    }

    @Test
    fun theParserReadsHeadersColoursAndIcons() {
        fun section(header: String) = parse("""{"sections":[{"header":$header}]}""").configuration.sections.single()
        // A back action in any state of a left button counts, not only in the first state.
        assertTrue(section("""{"left_buttons":[{"states":[{"action":{"type":"share"}},{"action":{"type":"back"}}]}]}""").headerHasBackAction)
        assertFalse(section("""{"left_buttons":[{"states":[{"action":{"type":"share"}}]}]}""").headerHasBackAction)
        val styled = section("""{"header_style":{"background_color":"#FFE0B2"},"title":{"logo_filename":"http://x/logo.png"}}""")
        assertTrue(styled.hasHeader)
        assertEquals("#FFE0B2", styled.headerBackgroundColor)
        assertEquals("http://x/logo.png", styled.logoUrl)
        // An empty colour string is read as no colour.
        assertNull(section("""{"header_style":{"background_color":""}}""").headerBackgroundColor)

        // Empty strings become null here too. A field the style leaves out, such as
        // label_font_size, stays null, and show_label_text is read as given.
        val style = parse("""{"tab_bar_style":{"background_color":"#FFFFFF","icon_selected_tint_color":"","icon_size":26,"show_label_text":false}}""")
            .configuration.tabBarStyle!!
        assertEquals("#FFFFFF", style.backgroundColor)
        assertNull(style.iconSelectedTintColor)
        assertEquals(26, style.iconSize)
        assertNull(style.labelFontSize)
        assertFalse(style.showLabelText)
        assertEquals(Color(0xFFFF0000), parseColorOrNull("#FF0000"))
        // Colour text without the leading # is not parsed.
        assertNull(parseColorOrNull("FF0000"))

        // Entries with an empty name, with no url, or that are not objects at all (c and d) are
        // dropped. Only a is kept.
        val icons = parse("""{"icons_to_download":[{"name":"a","url":"http://x/a.svg"},{"name":"","url":"http://x/b.svg"},{"name":"c"},"d"]}""")
        assertEquals(listOf(IconToDownload("a", "http://x/a.svg")), icons.configuration.iconsToDownload)
    }

    @Test
    fun deepLinksResolveSchemesHostsIdentifiersAndConfigUrls() {
        fun supported(uri: String) = DeepLinkHandler.isSupportedScheme(Uri.parse(uri))
        fun url(uri: String) = DeepLinkHandler.buildConfigUrl(Uri.parse(uri))
        // Scheme matching ignores case, so the upper-case beta scheme is accepted.
        assertTrue(supported("AI.MELDAVEX.APP.MAKER.VIEWER.BETA://abc"))
        // http and https links are supported only on certain hosts. Other hosts, mailto and
        // unknown schemes are refused.
        assertTrue(supported("https://viewer.example/c/abc") && supported("http://beta-tunnel.example/abc"))
        assertFalse(supported("https://other.example/abc") || supported("mailto:a@b.example") || supported("other://abc"))

        // A configUrl query parameter is returned as it stands.
        assertEquals("http://127.0.0.1/c.json", url("ai.meldavex.app.maker.viewer://x?configUrl=http://127.0.0.1/c.json"))
        // Without configUrl, the host is used as an identifier. Each app scheme maps to its own
        // base, followed by configuration_viewer/android/ and the identifier.
        assertEquals("https://api.example/configuration_viewer/android/abc", url("ai.meldavex.app.maker.viewer://abc"))
        assertEquals("https://beta-api.example/configuration_viewer/android/abc", url("ai.meldavex.app.maker.viewer.beta://abc"))
        assertEquals("https://local-tunnel.example/configuration_viewer/android/abc", url("ai.meldavex.app.maker.viewer.local://abc"))
        assertEquals("https://viewer.example/configuration_viewer/android/abc", url("ai.meldavex.app.maker.viewer.mkt://abc"))
        // On web links the identifier comes from the path and keeps its percent encoding. A link
        // with no identifier gives null.
        assertEquals("https://viewer.example/configuration_viewer/android/my%20app", url("https://viewer.example/c/my%20app"))
        assertEquals("https://beta-tunnel.example/configuration_viewer/android/abc", url("https://beta-tunnel.example/abc"))
        assertNull(url("https://viewer.example/"))
    }

    @Test
    fun theContentHashFollowsDisplayedContentOnly() {
        fun hash(json: String) = parse(json).configuration.contentHash()
        val a = """{"title":"A","url":"http://x/a"}"""
        val b = """{"title":"B","url":"http://x/b"}"""
        val base = hash("""{"sections":[$a,$b]}""")
        // Version, source URL and icon list leave the hash unchanged. Section order, a section's
        // title and the tab bar style each change it.
        assertEquals(base, hash("""{"config_version":7,"conf_file_url":"http://x/other","icons_to_download":[{"name":"a","url":"http://x/a.svg"}],"sections":[$a,$b]}"""))
        assertNotEquals(base, hash("""{"sections":[$b,$a]}"""))
        assertNotEquals(base, hash("""{"sections":[$a,{"title":"B2","url":"http://x/b"}]}"""))
        assertNotEquals(base, hash("""{"sections":[$a,$b],"tab_bar_style":{"background_color":"#000000"}}"""))
    }

    @Test
    fun theStoreKeepsTheCurrentConfigurationAndTheKnownList() {
        val store = ConfigurationStore(app)
        assertNull(store.getCurrentConfiguration())
        store.setCurrentConfiguration(parse("""{"config_version":3,"sections":[{"title":"A"}]}"""), "http://x/a.json")
        // Saving again for the same URL replaces the current configuration without adding a second
        // known entry. That entry keeps the name from its first save, Config 3, and is not renamed
        // after version 4.
        store.setCurrentConfiguration(parse("""{"config_version":4}"""), "http://x/a.json")
        store.setCurrentConfiguration(parse("""{"config_version":5}"""), "http://x/b.json")
        assertEquals(listOf(StoredConfigInfo("Config 3", "http://x/a.json"), StoredConfigInfo("Config 5", "http://x/b.json")), store.listKnownConfigurations())
        assertEquals("http://x/b.json", store.lastKnownUrl())
        // A new store over the same application reads back the last save, so the state persists
        // beyond the store instance.
        assertEquals(5, ConfigurationStore(app).getCurrentConfiguration()!!.configuration.configVersion)
        store.clear()
        assertNull(store.getCurrentConfiguration())
        assertTrue(store.listKnownConfigurations().isEmpty())
    }

    @Test
    fun anUpdateCheckFetchesOnlyIconsNotCachedOrWithANewUrl() {
        listOf("/same.svg", "/old.svg", "/new.svg", "/missing.svg").forEach { server.routes[it] = svg }
        fun icons(vararg pairs: Pair<String, String>) = pairs.joinToString(",", "[", "]") { """{"name":"${it.first}","url":"${server.url(it.second)}"}""" }
        // The stored configuration has cached same and moved. The served update keeps same's URL,
        // gives moved a new URL and adds absent.
        val stored = """{"conf_file_url":"${server.url("/c.json")}","icons_to_download":${icons("same" to "/same.svg", "moved" to "/old.svg")}}"""
        runBlocking { IconCacheManager.getInstance(app).downloadAndCacheIcons(parse(stored).configuration.iconsToDownload!!) }
        ConfigurationStore(app).setCurrentConfiguration(parse(stored), server.url("/c.json"))
        server.json("/c.json", """{"conf_file_url":"${server.url("/c.json")}","icons_to_download":${icons("same" to "/same.svg", "moved" to "/new.svg", "absent" to "/missing.svg")}}""")

        val owner = ViewModelStore()
        // Creating the view model is enough to start its update check against the stored
        // configuration's URL.
        ViewModelProvider(owner, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[ConfigViewModel::class.java]
        // The check runs off the main thread, so the loop alternates real sleeps with main-looper
        // idling. It fails after ten seconds if /new.svg or /missing.svg has still not been
        // fetched.
        val end = System.currentTimeMillis() + 10_000
        while (server.callsTo("/missing.svg").isEmpty() || server.callsTo("/new.svg").isEmpty()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
        }
        // same kept its URL and was already cached, so its only fetch is the one made during
        // setup.
        assertEquals(1, server.callsTo("/same.svg").size)
        owner.clear()
    }

    @Test
    fun theIconCacheStoresSvgAsTemplatePngAndRefusesInvalidNames() {
        server.routes["/t.svg"] = svg
        val cache = IconCacheManager.getInstance(app)
        runBlocking {
            // One good icon, one whose name would leave the cache folder, and one the server does
            // not route. The two bad ones are skipped without stopping the good one.
            cache.downloadAndCacheIcons(listOf(IconToDownload("t", server.url("/t.svg")), IconToDownload("../x", server.url("/t.svg")),
                IconToDownload("gone", server.url("/gone.png"))))
        }
        // The 24-unit SVG becomes a 72-pixel PNG. The red left half reads back black and the empty
        // right half stays transparent.
        val png = BitmapFactory.decodeFile(cache.getCachedIconFile("t")!!.path)
        assertEquals(72, png.width)
        assertEquals(android.graphics.Color.BLACK, png.getPixel(10, 36))
        assertEquals(0, android.graphics.Color.alpha(png.getPixel(60, 36)))
        assertFalse(cache.hasIcon("../x") || cache.hasIcon("gone"))
        assertNull(cache.getCachedIconFile("../x"))
        // Nothing was written outside the cache folder for the ../x name.
        assertFalse(File(app.filesDir, "x.png").exists())

        cache.clearCache()
        assertFalse(cache.hasIcon("t"))
    }
}
