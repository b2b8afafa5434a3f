/*
 * Tests the in-app campaign path against the stub server. A pending campaign with zipped assets is
 * unpacked into the external cache and shown in InAppActivity's WebView once an activity is in the
 * foreground. Calls from its page through the Device, Privacy and Campaign script interfaces must
 * become campaign and privacy events. Other tests cover dismissal by back, holding display while
 * paused, a campaign whose assets can't be fetched, and the displayer and controller ending an
 * attempt on failure.
 */
package ai.meldavex.inapp

import ai.meldavex.Grow
import ai.meldavex.GrowTestBase
import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InAppControllerTest : GrowTestBase() {
    /**
     * Every body sent to the campaign events endpoint, joined into one string so checks can find a
     * name anywhere in it.
     */
    private val campaignEvents get() = sent("/api/campaignEvents").joinToString()

    private fun foreground() = Robolectric.buildActivity(Activity::class.java).setup()

    /**
     * Serves one campaign with zipped assets, starts the SDK and brings an activity to the
     * foreground, then returns the InAppActivity that must have been started.
     */
    private fun showWelcome(): InAppActivity {
        serveCampaigns(campaign("welcome"), zipped = listOf("welcome"))
        startGrow()
        foreground()
        return started(InAppActivity::class.java).get()
    }

    /**
     * Depth-first search of the view tree for the first WebView, or null when there is none.
     */
    private fun webView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    @Test
    fun showsThePendingCampaignAndSendsThePageEvents() {
        val activity = showWelcome()
        // Assets unpack under grow_inapps/<campaign id> in the external cache, with the page at
        // the root and fonts under assets/fonts.
        val directory = File(app.externalCacheDir, "grow_inapps/welcome")
        assertTrue(File(directory, "index.html").exists())
        assertTrue(File(directory, "assets/fonts/Inter-Regular.ttf").length() > 0)
        val webView = webView(activity.window.decorView)!!
        val page = shadowOf(webView)
        assertEquals("file:///$directory/index.html", page.lastLoadedUrl)
        // The WebView's grandparent carries the entrance animation, which must be an
        // AlphaAnimation.
        assertTrue(shadowOf(webView.parent.parent as View).animations.first() is AlphaAnimation)
        // onPageFinished is called directly so its script injection can be checked: the last
        // evaluated script must set up Grow.Campaign and the loaded URL must hold a font-face
        // rule.
        page.webViewClient.onPageFinished(webView, page.lastLoadedUrl)
        assertTrue(page.lastEvaluatedJavascript.contains("Grow.Campaign = Campaign;"))
        assertTrue(page.lastLoadedUrl.contains("@font-face"))

        assertTrue((page.getJavascriptInterface("Device") as DeviceJavascriptInterface).getAnalyticsEnabled())
        (page.getJavascriptInterface("Privacy") as PrivacyJavascriptInterface).requestToCollectData()
        val campaign = page.getJavascriptInterface("Campaign") as GrowJavascriptInterface
        // A rating of 4 must appear in the campaign events as rating4, the action as shop, and the
        // close must also finish the activity.
        campaign.sendRating(1, 4)
        campaign.sendAction(2, "shop")
        campaign.sendClose(2)
        waitFor { activity.isFinishing }
        waitFor(15) { listOf("Displayed", "rating4", "shop", "close").all { campaignEvents.contains(it) } }
        waitFor { sent("/api/events").joinToString().contains("\"Collect\"") }
    }

    @Test
    fun backDismissesTheCampaign() {
        val activity = showWelcome()
        activity.onBackPressed()
        waitFor { activity.isFinishing }
        waitFor(15) { campaignEvents.contains("Dismissed") }
    }

    @Test
    fun pausedDisplayingHoldsTheCampaignUntilResumed() {
        serveCampaigns(campaign("welcome"), zipped = listOf("welcome"))
        startGrow()
        Grow.Device.pauseInAppDisplaying()
        foreground()
        // Waiting until the assets are on disk means any hold comes from the pause, not from the
        // download; after a further half second and an idle, no activity may have started.
        waitFor { File(app.externalCacheDir, "grow_inapps/welcome/assets/fonts/ShadowsIntoLight-Regular.ttf").exists() }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).peekNextStartedActivity())
        Grow.Device.resumeInAppDisplaying()
        // Resuming must start the held campaign's activity.
        started(InAppActivity::class.java)
    }

    @Test
    fun campaignWhoseAssetsCantBeHadSendsOneError() {
        // Served without zipped assets, so getting the assets of broken fails.
        serveCampaigns(campaign("broken"))
        startGrow()
        val screen = foreground()
        waitFor(15) { campaignEvents.contains("\"Error\"") }
        // Going to the background and returning makes the campaign be requested again, and
        // splitting into three pieces means two Foregrounded events were sent.
        screen.pause().stop()
        foreground()
        waitFor { server.callsTo("/api/campaign/broken").size >= 2 }
        waitFor(7) { sent("/api/events").joinToString().split("Foregrounded").size == 3 }
        Thread.sleep(5500)
        // After 5.5 more seconds, splitting on Error must still give two pieces, that is exactly
        // one Error event.
        assertEquals(1, campaignEvents.split("\"Error\"").size - 1)
    }

    @Test
    fun failuresToShowOrDownloadEndTheAttempt() {
        // A message whose screen can't be started leaves the way free for the next one.
        val displayer = InAppDisplayer(context = object : ContextWrapper(app) {
            // Every attempt to start a screen through this context throws, so each display fails.
            override fun startActivity(intent: Intent?) = throw ActivityNotFoundException()
        })
        val errors = mutableListOf<String>()
        // Both error callbacks must run, a then b, so the first failure must not block the second
        // message.
        listOf("a", "b").forEach { id -> displayer.display(id, {}, {}, { errors += id }) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("a", "b"), errors)

        // Without a request manager the download fails instead of waiting forever.
        val download = FutureTask { runCatching { InAppController(displayer, context = app).downloadAssets("c") } }
        Thread(download).start()
        assertTrue(download.get(5, TimeUnit.SECONDS).exceptionOrNull() is InAppController.DownloadAssetsException)
    }
}
