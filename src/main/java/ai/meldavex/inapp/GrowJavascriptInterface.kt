/*
 * Bridges campaign page JavaScript to campaign events and the displayer for one message. Every
 * event is tagged with the messageId given at construction and the page number the page supplies.
 * A null or out-of-range argument is logged and dropped, with no event sent. Closing goes through
 * InAppDisplayer, which posts the work to the main thread.
 */
package ai.meldavex.inapp

import ai.meldavex.event.CampaignEventManager
import ai.meldavex.util.Logger
import ai.meldavex.util.openUrl

import android.content.Context
import android.webkit.JavascriptInterface

class GrowJavascriptInterface(
    private val messageId: String,
    private val eventManager: CampaignEventManager,
    private val inAppDisplayer: InAppDisplayer,
    private val context: Context,
    private val logger: Logger? = null
) {
    @JavascriptInterface
    fun sendAction(pageNumber: Int, actionId: String?) {
        if (actionId == null) {
            logger?.e("No actionId argument passed to JS method sendAction()")
            return
        }

        eventManager.sendCampaignAction(messageId, actionId, pageNumber)
    }

    @JavascriptInterface
    fun openUrl(pageNumber: Int, actionId: String?, url: String?) {
        if (actionId == null) {
            logger?.e("No actionId argument passed to JS method openUrl()")
            return
        }

        if (url == null) {
            logger?.e("No url argument passed to JS method openUrl()")
            return
        }

        // The action is sent before the URL is tried, so a failed open still records the action
        // and then adds an error event.
        eventManager.sendCampaignAction(messageId, actionId, pageNumber)

        runCatching {
            openUrl(url, context)
        }.getOrElse {
            eventManager.sendCampaignError(messageId, "couldn't open url $url")
        }
    }

    @JavascriptInterface
    fun sendRating(pageNumber: Int, rating: Int) {
        // Accepts 1 through 5 inclusive; a rating of 0 or 6 is logged and ignored.
        if (rating !in 1..5) {
            logger?.e("Rating argument passed to JS method sendRating() should be between 1 and 5")
            return
        }

        eventManager.sendCampaignActionRating(messageId, rating, pageNumber)
    }

    @JavascriptInterface
    fun sendClose(pageNumber: Int) {
        eventManager.sendCampaignActionClose(messageId, pageNumber)
        inAppDisplayer.close()
    }

    /**
     * Unlike sendClose, this closes the message without recording a close action.
     */
    @JavascriptInterface
    fun closeInApp() {
        inAppDisplayer.close()
    }
}
