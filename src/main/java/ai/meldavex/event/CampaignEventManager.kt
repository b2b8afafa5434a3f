/*
 * Records campaign message events (cancelled, triggered, actions, dismissals, displays and errors)
 * by building CAMPAIGN-typed Events that carry the message id under the internal key "id", then
 * handing them to the inherited EventManager. The save* methods pass events to persistEvent, and
 * the send* methods pass them to saveEventAsync. Sending a batch is delegated to the request
 * manager's campaign call. A dedicated HandlerThread supplies the handler that the base class
 * uses.
 */
package ai.meldavex.event

import ai.meldavex.campaign.LocalTriggerManager
import ai.meldavex.device.DeviceInfoManager
import ai.meldavex.network.RequestManager
import ai.meldavex.util.BlacklistManager
import ai.meldavex.util.Logger
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

open class CampaignEventManager @JvmOverloads constructor(
    timeWindow: Long = 5000,
    requestManager: RequestManager? = null,
    blacklistManager: BlacklistManager? = null,
    deviceInfoManager: DeviceInfoManager? = null,
    localTriggerManager: LocalTriggerManager? = null,
    logger: Logger? = null,
    context: Context? = null
) : EventManager(timeWindow, requestManager, blacklistManager, deviceInfoManager, localTriggerManager, logger, context) {
    // region Internal elements/properties
    final override val handler: Handler
    /**
     * Fixed to the companion constant, so every instance uses the same buffer file.
     */
    override val bufferFileName: String
        get() = BUFFER_FILENAME

    override fun sendEventsAsync(events: List<Event>, callback: (List<Event>?, String?) -> Unit) {
        // With no request manager the safe call skips the send, so the callback is never invoked
        // and the events get no result.
        requestManager?.sendCampaignEventsAsync(events, callback)
    }
    // endregion

    // region Lifecycle
    init {
        // The thread must be started before its looper is read, so the handler runs its messages
        // on this background thread rather than the caller's.
        val handlerThread = HandlerThread("GrowCampaignEventThread")
        handlerThread.start()
        handler = Handler(handlerThread.looper)
    }
    // endregion

    // region Public functions
    open fun saveCampaignCancelled(messageId: String) {
        persistEvent(Event(EVENT_NAME_CANCELLED, EventType.CAMPAIGN).putInternal(key = "id", value = messageId))
    }

    open fun saveCampaignTriggered(messageId: String) {
        persistEvent(Event(EVENT_NAME_TRIGGERED, EventType.CAMPAIGN).putInternal(key = "id", value = messageId))
    }

    open fun sendCampaignAction(messageId: String, actionId: String, level: Int? = null) {
        val event = Event("Action", EventType.CAMPAIGN).putInternal(key = "id", value = messageId).putInternal(key = "actionId", value = actionId)
        // The level parameter is added only when one is given, so events without it have no
        // "level" key at all.
        level?.let {
            event.putInternal(key = "level", value = it)
        }
        saveEventAsync(event)
    }

    open fun sendCampaignActionClose(messageId: String, level: Int? = null) {
        // Close is reported as an ordinary action whose action id is the literal "close".
        sendCampaignAction(messageId, "close", level)
    }

    fun sendCampaignActionOpen(messageId: String) {
        sendCampaignAction(messageId, "open")
    }

    open fun sendCampaignActionRating(messageId: String, rating: Int, level: Int? = null) {
        // The rating is folded into the action id, so a rating of 4 gives the actionId "rating4".
        sendCampaignAction(messageId, "rating$rating", level)
    }

    open fun sendCampaignCancelled(messageId: String) {
        saveEventAsync(Event(EVENT_NAME_CANCELLED, EventType.CAMPAIGN).putInternal(key = "id", value = messageId))
    }

    open fun sendCampaignDismissed(messageId: String) {
        saveEventAsync(Event("Dismissed", EventType.CAMPAIGN).putInternal(key = "id", value = messageId))
    }

    open fun sendCampaignDisplayed(messageId: String) {
        saveEventAsync(Event("Displayed", EventType.CAMPAIGN).putInternal(key = "id", value = messageId))
    }

    open fun sendCampaignError(messageId: String, errorDescription: String) {
        Log.e("Grow", "Error while processing message $messageId : $errorDescription")
        saveEventAsync(Event("Error", EventType.CAMPAIGN).putInternal(key = "id", value = messageId).putInternal(key = "description", value = errorDescription))
    }

    open fun sendCampaignTriggered(messageId: String) {
        saveEventAsync(Event(EVENT_NAME_TRIGGERED, EventType.CAMPAIGN).putInternal(key = "id", value = messageId))
    }
    // endregion

    // region Companion
    companion object {
        const val BUFFER_FILENAME = "campaign_events_buffer.grow"
        const val EVENT_NAME_TRIGGERED = "Triggered"
        const val EVENT_NAME_CANCELLED = "Cancelled"
    }
    // endregion
}
