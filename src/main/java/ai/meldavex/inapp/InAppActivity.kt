/*
 * Full-screen Activity that shows the message currently held by InAppDisplayer in a WebView with
 * device, campaign and privacy JavaScript bridges. onCreate reads the message id from the
 * displayer and either builds the content or reports an error and finishes. onResume registers the
 * activity with the displayer, and a flag kept in the saved instance state stops the displayed
 * event from being sent again after recreation. Closing goes requestToClose, then an optional exit
 * animation, then finish, which runs the stored completion.
 */
package ai.meldavex.inapp

import ai.meldavex.mainManager
import ai.meldavex.util.Logger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener

class InAppActivity : Activity(), AnimationListener {

    companion object {
        private const val KEY_SHOULD_SEND_DISPLAYED = "shouldSendDisplayedEvent"

        fun startActivity(context: Context) {
            val intent = Intent(context, InAppActivity::class.java)
            // Required because the displayer starts this activity from a plain Context, which may
            // not be an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    private var inAppContentView: InAppContentView? = null
    private var inAppDisplayer: InAppDisplayer? = null
    private var messageId: String? = null
    private var logger: Logger? = null
    private var shouldSendDisplayedEvent = true
    private var closeDone: (() -> Unit)? = null

    /**
     * Hides the status and navigation bars in sticky immersive mode; onResume reapplies it each
     * time the activity comes to the foreground.
     */
    private fun immersiveDisplaying() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val deviceInfoManager = mainManager?.deviceInfoManager
        val campaignEventManager = mainManager?.campaignEventManager
        val eventManager = mainManager?.eventManager
        val inAppController = mainManager?.inAppController
        logger = mainManager?.logger
        inAppDisplayer = mainManager?.inAppController?.inAppDisplayer
        val displayer = inAppDisplayer

        messageId = displayer?.getCurrentlyDisplayedMessage()

        // True on first creation; after recreation the saved value keeps the displayed event from
        // being sent twice.
        shouldSendDisplayedEvent =
            savedInstanceState?.getBoolean(KEY_SHOULD_SEND_DISPLAYED) ?: true

        // The let block runs only when the displayer has a current message. On success it returns
        // from onCreate. If a manager is missing, return@let falls through to the second setError
        // and finish. The first setError has already cleared the displayer's state, so that second
        // call only logs.
        messageId?.let { messageId ->
            if (deviceInfoManager == null || campaignEventManager == null || inAppController == null || eventManager == null) {
                displayer?.setError("SDK is not properly initialised")
                return@let
            }

            val webView = WebView(
                context = this,
                deviceJavascriptInterface = DeviceJavascriptInterface(deviceInfoManager, logger),
                campaignJavascriptInterface = GrowJavascriptInterface(
                    messageId = messageId,
                    eventManager = campaignEventManager,
                    inAppDisplayer = inAppController.inAppDisplayer,
                    context = this,
                    logger = logger
                ),
                privacyJavascriptInterface = PrivacyJavascriptInterface(
                    eventManager, deviceInfoManager
                ),
                logger = logger
            )
            val inAppContentView = InAppContentView(this, webView)
            setContentView(inAppContentView)
            // Loads index.html from the message's directory through a file URL.
            inAppContentView.loadUrl("file:///${inAppController.getMessageDirectory(messageId)}/index.html")
            inAppContentView.applyEntryEffect(this)
            this.inAppContentView = inAppContentView
            logger?.d("InAppActivity created for message ${this.messageId}")
            return
        }

        displayer?.setError("InAppDisplayer has no current message")
        finish()
    }

    override fun onResume() {
        super.onResume()
        logger?.d("InAppActivity resumed for message $messageId")
        inAppDisplayer?.setActivity(this, shouldSendDisplayedEvent)
        immersiveDisplaying()
        // Cleared after the first resume, so later resumes do not report the message as displayed
        // again.
        shouldSendDisplayedEvent = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(KEY_SHOULD_SEND_DISPLAYED, shouldSendDisplayedEvent)
        super.onSaveInstanceState(outState)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // false means the WebView has no history left to go back to. A null content view gives
        // null, so the back press does nothing in that case.
        if (inAppContentView?.goBackIfPossible() == false) {
            inAppDisplayer?.dismiss {
                mainManager?.inAppController?.checkCampaignDismissed()
            }
        }
    }

    override fun onDestroy() {
        logger?.d("InAppActivity destroyed for message $messageId")
        inAppDisplayer?.resetActivity(this)
        super.onDestroy()
    }

    fun requestToClose(messageId: String, done: () -> Unit) {
        // A request for any other message is ignored, and done is never invoked.
        if (messageId != this.messageId) {
            logger?.e("Attempt to close InAppActivity for message $messageId while the current message is ${this.messageId}")
            return
        }

        closeDone = done

        val contentViewAnimated = inAppContentView?.applyExitEffect(this, this)
        // false means no exit animation ran, so the activity finishes now; otherwise
        // onAnimationEnd calls finish.
        if (contentViewAnimated == false) {
            finish()
        }
    }

    override fun onAnimationStart(animation: Animation) {
        logger?.d("onAnimationStart")
    }

    override fun onAnimationEnd(animation: Animation) {
        logger?.d("onAnimationEnd")
        finish()
    }

    override fun onAnimationRepeat(animation: Animation) {
        logger?.d("onAnimationRepeat")
    }

    override fun finish() {
        // Suppresses the window transition so only the content view's own exit effect is seen.
        overridePendingTransition(0, 0)
        // Nulling closeDone after invoking it keeps a later finish from calling it a second time.
        closeDone?.invoke()
        closeDone = null
        messageId = null
        super.finish()
    }
}
