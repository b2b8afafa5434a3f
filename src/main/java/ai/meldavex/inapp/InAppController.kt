/*
 * Manages in-app messages: it takes pending messages from the campaign manager, downloads and
 * unzips each message's assets into a per-message cache directory, and hands the message id to an
 * InAppDisplayer. It then reacts to the displayed, closed, error and dismissed callbacks by
 * sending campaign events, deleting the assets and marking messages as shown or as errors. Most
 * work is posted to one HandlerThread's handler, so the pending-message stack and the paused flag
 * change in queue order on that thread. The id of the message on screen is kept in
 * SharedPreferences, and a stored id blocks scheduled messages. Once a scheduled message is shown,
 * later scheduled ones wait until resetDidDisplayMessage runs with nothing on screen, while
 * triggered messages go through forceDisplayMessage; shutdown must come last, since it quits the
 * looper.
 */
package ai.meldavex.inapp

import ai.meldavex.campaign.CampaignManager
import ai.meldavex.campaign.LocalTriggerManager
import ai.meldavex.event.CampaignEventManager
import ai.meldavex.grow.R
import ai.meldavex.network.RequestManager
import ai.meldavex.util.Logger
import ai.meldavex.util.NetworkStateMonitor
import ai.meldavex.util.Unzipper
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CountDownLatch

/**
 * The constructor's flag and manager arguments seed the mutable state. Init writes a non-null
 * currentlyDisplayedMessage argument to SharedPreferences, while a null one leaves any stored id
 * in place. Each instance starts its own HandlerThread.
 */
open class InAppController(
    open val inAppDisplayer: InAppDisplayer,
    private val sharedPreferences: SharedPreferences? = null,
    private var didDisplayScheduledMessage: Boolean = false,
    private var isDisplayingPaused: Boolean = false,
    private var isApplicationActive: Boolean = false,
    currentlyDisplayedMessage: String? = null,
    logger: Logger? = null,
    requestManager: RequestManager? = null,
    eventManager: CampaignEventManager? = null,
    campaignManager: CampaignManager? = null,
    localTriggerManager: LocalTriggerManager? = null,
    private val context: Context? = null,
    networkStateMonitor: NetworkStateMonitor? = null
) {
    /**
     * Message ids waiting for their assets. Only displayPendingMessage reads or writes this, and
     * it runs only from handler posts. An id is added only if it is not already present, so no id
     * is queued twice.
     */
    private val inAppMessageStack = ArrayList<String>()
    /**
     * Assigned in init, after the property initializers. It stops running tasks once shutdown
     * quits its looper.
     */
    private val handler: Handler
    var requestManager: RequestManager? = requestManager
    var eventManager: CampaignEventManager? = eventManager
    var campaignManager: CampaignManager? = campaignManager
    var localTriggerManager: LocalTriggerManager? = localTriggerManager
    var networkStateMonitor: NetworkStateMonitor? = networkStateMonitor

    /**
     * Assignments made after construction are forwarded to the displayer. The constructor value
     * goes through the field initializer, which bypasses this setter, so the displayer does not
     * receive it then.
     */
    var logger: Logger? = logger
        set(value) {
            field = value
            this.inAppDisplayer.logger = this.logger
        }

    /**
     * Thrown by downloadAssets with a short reason. Callers catch it as Throwable and put its
     * message into the campaign error text.
     */
    class DownloadAssetsException(description: String) : Exception(description)

    /**
     * Writes the fonts bundled as raw resources into assets/fonts/ under the message directory
     * after each successful unzip, overwriting files of the same name. Does nothing without a
     * context. An IOException from any copy stops the remaining copies and reaches the catch in
     * downloadAssets, which deletes the whole message directory.
     */
    @Throws(IOException::class)
    private fun copyFontsToCampaignAssets(messageDirectory: File) {
        this.context?.let {context ->
            val fontDirectory = File(messageDirectory, "assets/fonts/")
            // The result of mkdirs is not checked, so a failure here surfaces as an IOException
            // from the first copy.
            fontDirectory.mkdirs()

            copy(context.resources.openRawResource(R.raw.abrilfatfaceregular), File(fontDirectory, "AbrilFatFace-Regular.otf"))
            copy(context.resources.openRawResource(R.raw.alexbrush_regular), File(fontDirectory, "AlexBrush-Regular.ttf"))
            copy(context.resources.openRawResource(R.raw.alfaslabone_regular), File(fontDirectory, "AlfaSlabOne-Regular.ttf"))
            copy(context.resources.openRawResource(R.raw.architectsdaughter_regular), File(fontDirectory, "ArchitectsDaughter-Regular.ttf"))
            copy(context.resources.openRawResource(R.raw.nunito_regular), File(fontDirectory, "Nunito-Regular.ttf"))
            copy(context.resources.openRawResource(R.raw.bigshouldersstencildisplay_regular), File(fontDirectory, "BigShouldersStencilDisplay-Regular.ttf"))
            copy(context.resources.openRawResource(R.raw.caveat_regular), File(fontDirectory, "Caveat-Regular.ttf"))
            copy(context.resources.openRawResource(R.raw.chango_regular), File(fontDirectory, "Chango-Regular.ttf"))
            copy(context.resources.openRawResource(R.raw.genos_regular), File(fontDirectory, "Genos-Regular.ttf"))
            copy(context.resources.openRawResource(R.raw.inter_regular), File(fontDirectory, "Inter-Regular.ttf"))
            copy(context.resources.openRawResource(R.raw.lobstertwo_regular), File(fontDirectory, "LobsterTwo-Regular.otf"))
            copy(context.resources.openRawResource(R.raw.londrinashadow_regular), File(fontDirectory, "LondrinaShadow-Regular.ttf"))
            copy(context.resources.openRawResource(R.raw.luckiestguy_regular), File(fontDirectory, "LuckiestGuy-Regular.ttf"))
            copy(context.resources.openRawResource(R.raw.milonga_regular), File(fontDirectory, "Milonga-Regular.ttf"))
            copy(context.resources.openRawResource(R.raw.miltonian_regular), File(fontDirectory, "Miltonian-Regular.ttf"))
            copy(context.resources.openRawResource(R.raw.montserrat_regular), File(fontDirectory, "Montserrat-Regular.otf"))
            copy(context.resources.openRawResource(R.raw.opensans_regular), File(fontDirectory, "OpenSans-Regular.ttf"))
            copy(context.resources.openRawResource(R.raw.playfairdisplay_regular), File(fontDirectory, "PlayfairDisplay-Regular.ttf"))
            copy(context.resources.openRawResource(R.raw.mulish_regular), File(fontDirectory, "Mulish-Regular.ttf"))
            copy(context.resources.openRawResource(R.raw.raleway_regular), File(fontDirectory, "Raleway-Regular.ttf"))
            copy(context.resources.openRawResource(R.raw.shadowsintolight_regular), File(fontDirectory, "ShadowsIntoLight-Regular.ttf"))
        }
    }

    private fun clearAllAssets() {
        // Removes every message directory under the cache root; only shutdown calls this.
        this.inappsDirectory?.deleteRecursively()
    }

    private fun clearAssets(messageId: String) {
        // Deleting the directory also removes index.html, so a later downloadAssets fetches the
        // archive again.
        this.getMessageDirectory(messageId).deleteRecursively()
    }

    @Throws(IOException::class)
    private fun copy(inputStream: InputStream, destinationFile: File) {
        // This copies in 16 KiB chunks. Both streams are closed by use.
        val buffer = ByteArray(16 * 1024)
        var length: Int
        inputStream.use {
            FileOutputStream(destinationFile).use { output ->
                while (inputStream.read(buffer).also { length = it } != -1) {
                    output.write(buffer, 0, length)
                }
            }
        }
    }

    /**
     * Records the id in SharedPreferences before handing it to the displayer, so
     * isCurrentlyDisplayingMessage turns true at once. Only scheduled displays set
     * didDisplayScheduledMessage. The close and error callbacks each clear that record in a
     * handler post and then post displayPendingMessage, so the next pending message is checked
     * only after the record is cleared.
     */
    private fun displayMessage(messageId: String, isScheduledMessage: Boolean = true) {
        if (isScheduledMessage) {
            this.didDisplayScheduledMessage = true
        }
        this.currentlyDisplayedMessage = messageId
        this.inAppDisplayer.display(
            messageId,
            { setMessageDisplayed(messageId); },
            { setMessageClosed(messageId); displayPendingMessageAsync() },
            { error -> setMessageError(messageId, error); displayPendingMessageAsync() }
        )
    }

    /**
     * Runs on the handler thread. It adds pending ids to the stack, then pops ids until one has
     * its assets ready. Each id whose download throws is reported once through sendCampaignError
     * and dropped, and it comes back on a later call only if the campaign manager still lists it
     * as pending.
     */
    private fun displayPendingMessage() {
        this.logger?.d("displayPendingMessage")

        this.campaignManager?.getPendingInAppMessages()?.forEach {
            if (!this.inAppMessageStack.contains(it.id)) {
                this.inAppMessageStack.push(it.id)
            }
        }

        var messageId: String?
        do {
            // The loop stops on the first id whose assets are ready or when pop returns null, so
            // messageId is null afterwards only if nothing could be prepared.
            messageId = this.inAppMessageStack.pop()
            if (messageId != null) {
                try {
                    downloadAssets(messageId)
                    break
                } catch (t: Throwable) {
                    sendCampaignError(messageId, "Unable to download in-app message assets, ${t.message}")
                }
            }
        } while (messageId != null)

        if (messageId != null) {
            val pendingMessage = this.campaignManager?.getMessage(messageId)
            // Example: the app is active, not paused, nothing is on screen and no scheduled
            // message has been shown yet, so a message with hasTrigger false is displayed as
            // scheduled and blocks later scheduled ones. If any condition fails, a triggered
            // message is forced instead, while a scheduled one is only popped and waits for a
            // later call to list it again.
            if (!this.isCurrentlyDisplayingMessage &&
                this.didDisplayScheduledMessage == false &&
                this.isDisplayingPaused == false &&
                this.isApplicationActive
            ) {
                // When getMessage returns null, hasTrigger == false evaluates to false, so the
                // message is shown as non-scheduled and does not set didDisplayScheduledMessage.
                this.displayMessage(messageId, isScheduledMessage = pendingMessage?.hasTrigger == false)
            } else if (pendingMessage != null && pendingMessage.hasTrigger) {
                this.forceDisplayMessage(messageId)
            }
        }
    }

    /**
     * index.html marks a finished extraction, because a failed unzip or save deletes the
     * directory.
     */
    private fun doAssetsExists(messageId: String) = File(this.getMessageDirectory(messageId), "index.html").exists()

    /**
     * Backed by SharedPreferences, so the id survives process restarts. Without preferences it
     * always reads null and writes are dropped. apply updates the in-memory value at once and
     * writes to disk in the background.
     */
    private var currentlyDisplayedMessage: String?
        get() = this.sharedPreferences?.getString(
            KEY_CURRENTLY_DISPLAYED_MESSAGE,
            null
        )
        set(value) {
            this.sharedPreferences
                ?.edit()
                ?.putString(KEY_CURRENTLY_DISPLAYED_MESSAGE, value)
                ?.apply()
        }

    /**
     * Recomputed on each access under the external cache directory and created if missing; null
     * when there is no context.
     */
    private val inappsDirectory: File?
        get() = this.context?.let {
            val inappsDirectory = File(it.externalCacheDir, INAPP_DIRECTORY_NAME)
            if (!inappsDirectory.exists()) {
                inappsDirectory.mkdirs()
            }
            inappsDirectory
        }

    private val isCurrentlyDisplayingMessage: Boolean
        get() = this.currentlyDisplayedMessage != null

    /**
     * Only messages whose hasTrigger is not true are marked as shown, so triggered messages can be
     * shown again. A message the campaign manager does not know is also passed to markAsShown.
     */
    private fun markMessageAsShown(messageId: String) {
        if (this.campaignManager?.getMessage(messageId)?.hasTrigger != true) {
            this.campaignManager?.markAsShown(messageId)
        }
    }

    /**
     * Lets the next scheduled message through, but only when nothing is recorded as displayed;
     * otherwise the flag stays set.
     */
    private fun resetDidDisplayMessage() {
        if (!this.isCurrentlyDisplayingMessage) {
            this.didDisplayScheduledMessage = false
        }
    }

    /**
     * Reports an error at most once per message: the event is sent only when isMarkedAsError
     * returns false, and the message is marked right after. With no campaign manager the
     * comparison is null == false, so nothing is sent.
     */
    private fun sendCampaignError(messageId: String, errorMessage: String) {
        if (this.campaignManager?.isMarkedAsError(messageId) == false) {
            this.eventManager?.sendCampaignError(messageId, errorMessage)
            this.campaignManager?.markAsError(messageId)
        }
    }

    /**
     * Posted so the record is cleared on the handler thread before the displayPendingMessageAsync
     * post that follows it in the close callback.
     */
    private fun setMessageClosed(messageId: String) {
        this.handler.post {
            this.currentlyDisplayedMessage = null
            this.clearAssets(messageId)
            this.markMessageAsShown(messageId)
        }
    }

    /**
     * Not posted to the handler, and it touches none of the controller's own state.
     */
    private fun setMessageDisplayed(messageId: String) {
        this.eventManager?.sendCampaignDisplayed(messageId)
        this.localTriggerManager?.onMessageDisplayed(messageId)
    }

    /**
     * Unlike closing, an error does not mark the message as shown. It marks it as an error, so
     * sendCampaignError skips it later, and the local trigger manager is told the message was not
     * displayed.
     */
    private fun setMessageError(messageId: String, error: String) {
        this.handler.post {
            this.currentlyDisplayedMessage = null
            this.clearAssets(messageId)
            sendCampaignError(messageId, "Unable to display message, $error")
            this.localTriggerManager?.onMessageNotDisplayed(messageId)
        }
    }

    /**
     * Does nothing when no id is recorded. Otherwise it clears the id in both the preferences and
     * the displayer, sends the dismissed event, deletes the assets and marks the message as shown.
     */
    fun checkCampaignDismissed() {
        this.handler.post {
            this.currentlyDisplayedMessage?.let {
                this.currentlyDisplayedMessage = null
                this.inAppDisplayer.setCurrentlyDisplayedMessage(null)
                this.eventManager?.sendCampaignDismissed(it)
                this.clearAssets(it)
                this.markMessageAsShown(it)
            }
        }
    }

    /**
     * This and displayPendingMessageIfNeeded post the same work, and the handler thread runs each
     * post in turn.
     */
    fun displayPendingMessageAsync() {
        this.handler.post { displayPendingMessage() }
    }

    fun displayPendingMessageIfNeeded() {
        this.handler.post { displayPendingMessage() }
    }

    /**
     * Returns at once when index.html already exists. Otherwise it requests the archive, blocks
     * until the callback counts the latch down, then rethrows any recorded error as
     * DownloadAssetsException. The latch also makes the callback's write to downloadAssetsError
     * visible after await. The downloaded archive file is deleted whether extraction succeeds or
     * fails.
     */
    fun downloadAssets(messageId: String) {
        if (doAssetsExists(messageId)) {
            this.logger?.d("Assets already exists for message $messageId")
            return
        }

        // Without a network monitor the connectivity check is skipped and the request is
        // attempted.
        this.networkStateMonitor?.let {
            if (!it.isConnected()) {
                throw DownloadAssetsException("no internet connection")
            }
        }

        var downloadAssetsError: String? = null
        val latch = CountDownLatch(1)
        (this.requestManager ?: throw DownloadAssetsException("no request manager")).getCampaignAssets(messageId) { file, error ->
            if (error != null) {
                downloadAssetsError = error
            }
            else if (file == null) {
                downloadAssetsError = "no asset returned"
            }
            else {
                // Any throwable from unzipping or font copying is caught here, so the latch is
                // still counted down.
                try {
                    val messageDirectory = getMessageDirectory(messageId)
                    if (Unzipper(file.absolutePath, messageDirectory.absolutePath).unzip()) {
                        copyFontsToCampaignAssets(messageDirectory)
                    }
                    else {
                        downloadAssetsError = "an error occurred while unzipping archive"
                        clearAssets(messageId)
                    }
                    file.delete()
                }
                catch (ignore: Throwable) {
                    downloadAssetsError = "an error occurred while saving assets"
                    clearAssets(messageId)
                    file.delete()
                }
            }
            // Must run on every path, or the await below never returns.
            latch.countDown()
        }
        // Blocks the calling thread until the asset request has completed
        latch.await()
        downloadAssetsError?.let {
            throw DownloadAssetsException(it)
        }
    }

    /**
     * Skips the pause and scheduled-display checks but still requires an active application;
     * assets are downloaded on the handler thread. If another message is recorded as displayed,
     * this id is known to the campaign manager and a local trigger manager exists, the new message
     * is reported as not displayed. Otherwise the current message is dismissed, reported, cleared
     * and marked as shown, and the new one is displayed in the dismiss callback.
     */
    open fun forceDisplayMessage(messageId: String) {
        this.logger?.d("forceDisplayMessage($messageId)")
        if (!this.isApplicationActive) {
            this.logger?.d("In-app message $messageId will not be displayed because application is not active")
            this.localTriggerManager?.onMessageNotDisplayed(messageId)
            return
        }
        this.handler.post {
            try {
                this.downloadAssets(messageId)
            }
            catch (t: Throwable) {
                this.sendCampaignError(messageId, "Unable to download landing page assets, ${t.message}")
                this.localTriggerManager?.onMessageNotDisplayed(messageId)
                return@post
            }
            if (this.currentlyDisplayedMessage != null) {
                if (this.campaignManager?.getMessage(messageId) != null) {
                    this.logger?.d("In-app message $messageId will not be displayed because another in-app is currently displayed")
                    this.localTriggerManager?.let {
                        it.onMessageNotDisplayed(messageId)
                        return@post
                    }
                }
                this.inAppDisplayer.dismiss {
                    this.eventManager?.sendCampaignDismissed(it)
                    this.clearAssets(it)
                    this.markMessageAsShown(it)
                    displayMessage(messageId, isScheduledMessage = false)
                }
            }
            else {
                displayMessage(messageId, isScheduledMessage = false)
            }
        }
    }

    /**
     * The id passes through Unzipper.getSafeFileName before it is used as the directory name under
     * inappsDirectory.
     */
    open fun getMessageDirectory(messageId: String): File = File(this.inappsDirectory, Unzipper.getSafeFileName(messageId))

    /**
     * Only displayPendingMessage checks this flag; forceDisplayMessage ignores it.
     */
    fun pauseDisplaying() {
        this.handler.post { this.isDisplayingPaused = true }
    }

    fun resetDidDisplayMessageAsync() {
        this.handler.post { resetDidDisplayMessage() }
    }

    /**
     * Clears the pause and retries pending messages in the same handler task.
     */
    fun resumeDisplaying() {
        this.handler.post {
            this.isDisplayingPaused = false
            displayPendingMessage()
        }
    }

    /**
     * The flag is set on the caller's thread, and a repeated call with the same state returns
     * without posting. Becoming active retries pending messages, and becoming inactive lets the
     * next scheduled message through if nothing is on screen.
     */
    fun setApplicationActive(state: Boolean) {
        if (this.isApplicationActive == state) {
            return
        }
        this.isApplicationActive = state
        this.handler.post {
            if (state) displayPendingMessage() else resetDidDisplayMessage()
        }
    }

    /**
     * Posted at the front of the queue so it runs before tasks already waiting. It then removes
     * those tasks, deletes every message directory and quits the looper, after which posts to this
     * handler are not run. The managers and the logger are nulled, so code still holding this
     * controller finds them null.
     */
    fun shutdown() {
        this.handler.postAtFrontOfQueue {
            this.logger = null
            this.localTriggerManager = null
            this.campaignManager = null
            this.requestManager = null
            this.eventManager = null
            this.networkStateMonitor = null
            this.handler.removeCallbacksAndMessages(null)
            this.clearAllAssets()
            this.handler.looper.quit()
        }
    }

    companion object {
        /**
         * Name of the cache subdirectory that holds one directory per message.
         */
        const val INAPP_DIRECTORY_NAME = "grow_inapps"

        private const val KEY_CURRENTLY_DISPLAYED_MESSAGE = "currentlyDisplayedMessage"
    }

    /**
     * Starts the controller's thread before anything posts to it. Inside init,
     * currentlyDisplayedMessage in the let refers to the constructor argument, which shadows the
     * property. A non-null argument overwrites the stored id, and the displayer is then given
     * whatever the preferences hold.
     */
    init {
        val thread = HandlerThread("GrowInAppThread")
        thread.start()
        handler = Handler(thread.looper)
        currentlyDisplayedMessage?.let {
            this.currentlyDisplayedMessage = it
        }
        this.inAppDisplayer.setCurrentlyDisplayedMessage(this.currentlyDisplayedMessage)
    }
}
