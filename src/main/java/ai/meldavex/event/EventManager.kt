/*
 * Buffers analytics events in a private JSON file and uploads them in batches from a dedicated
 * background handler thread. The public save methods validate and filter each event, stamp it with
 * the current user id, then post the file write to the handler, which also schedules a send after
 * timeWindow milliseconds. A send reloads the buffer, drops expired or blacklisted entries and
 * hands the rest to the request manager. On success it deletes the sent events and schedules
 * itself again, until the buffer is empty or a request fails. The isSendEventsScheduled flag is
 * only read and written by code running on the handler thread, which keeps a single send chain
 * alive at a time.
 */
package ai.meldavex.event

import ai.meldavex.campaign.LocalTriggerManager
import ai.meldavex.device.DeviceInfoManager
import ai.meldavex.network.RequestManager
import ai.meldavex.util.BlacklistManager
import ai.meldavex.util.LocalStorage
import ai.meldavex.util.Logger
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.HandlerThread
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Date
import org.json.JSONArray
import org.json.JSONException

@Suppress("SpellCheckingInspection")
open class EventManager(
    private var timeWindow: Long = 1000L,
    var requestManager: RequestManager? = null,
    var blacklistManager: BlacklistManager? = null,
    var deviceInfoManager: DeviceInfoManager? = null,
    var localTriggerManager: LocalTriggerManager? = null,
    var logger: Logger? = null,
    private val context: Context? = null
) {

    companion object {
        /**
         * Events dated before now minus this delay are dropped from the buffer before each send,
         * whatever their type.
         */
        const val EXPIRATION_DELAY = 172800000L // 2 days in milliseconds
        const val BUFFER_FILENAME = "events_buffer.grow"

        const val EVENT_NAME_INSTALLED = "Installed"
        const val EVENT_NAME_UPDATED = "Updated"
        const val EVENT_NAME_LAUNCHED = "Launched"
        const val EVENT_NAME_FOREGROUNDED = "Foregrounded"
        const val EVENT_NAME_BACKGROUNDED = "Backgrounded"
        const val EVENT_NAME_CRASHED = "Crashed"

        const val MAX_NAME_SIZE = 64
        const val MAX_PARAMETER_KEY_SIZE = 64
        const val MAX_PARAMETER_VALUE_SIZE = 1024

        const val FAILED_TO_READ_EVENTS_FROM_BUFFER = "Failed to read events from buffer file"
        const val FAILED_TO_WRITE_EVENTS_TO_BUFFER = "Failed to write events to buffer file"
        const val FAILED_TO_DELETE_EVENTS_FROM_BUFFER = "Failed to delete events from buffer file"
    }

    /**
     * matches() must cover the whole string, so "purchase_1" passes but "Purchase" or "buy-now"
     * fail; the empty string also matches, which is why empty names and keys are rejected before
     * this is checked.
     */
    private val regex = Regex("[a-z0-9_]*")
    /**
     * True while a delayed send is pending or a send chain is running; cleared only when a send
     * finds nothing left or the server reports an error.
     */
    private var isSendEventsScheduled = false

    /**
     * The thread is started when the manager is built, and every posted save and send runs on it
     * one at a time, in order.
     */
    open val handler: Handler = HandlerThread("GrowEventThread")
        .also { it.start() }
        .looper
        .let { Handler(it) }

    open val bufferFileName: String
        get() = BUFFER_FILENAME

    /**
     * Rereads the whole file, removes the given events and rewrites it; sharing this object's
     * monitor with the load and append methods keeps each read-modify-write from interleaving with
     * another.
     */
    @Synchronized
    private fun deleteEventsFromBuffer(eventsToDelete: List<Event>): Boolean {
        val events = loadEventsFromBuffer()

        for (eventToDelete in eventsToDelete) {
            // remove() drops only the first element equal to the entry, so a duplicated event
            // loses one copy per matching entry in the list.
            events.remove(eventToDelete)
        }

        try {
            (context?.openFileOutput(bufferFileName, Context.MODE_PRIVATE) ?: run {
                logger?.e(FAILED_TO_DELETE_EVENTS_FROM_BUFFER)
                return false
            }).bufferedWriter()
                .use { it.write(LocalStorage.encodeToJSONArray(events).toString()) }
        } catch (exception: IOException) {
            logger?.e(FAILED_TO_DELETE_EVENTS_FROM_BUFFER, exception)
            return false
        } catch (exception: JSONException) {
            logger?.e(FAILED_TO_DELETE_EVENTS_FROM_BUFFER, exception)
            return false
        }

        return true
    }

    /**
     * Mutates the caller's list and the file together, so sendEvents only ever uploads what
     * remains in the buffer.
     */
    private fun deleteUnwantedEvents(events: MutableList<Event>) {

        val blacklistedEvents = blacklistManager?.let {
            // When everything is blacklisted the buffer is emptied and the list cleared, so
            // sendEvents takes its "No event to send" branch and clears the schedule flag.
            if (it.areAllEventsBlacklisted()) {
                deleteEventsFromBuffer(events)
                events.clear()
                return
            }
            it.getBlacklistedEvents()
        }

        val eventsToDelete = mutableListOf<Event>()

        // With a current time of 200000000 ms, the cutoff is 27200000 ms, and any event dated
        // before that is removed.
        val expirationDate = Date(System.currentTimeMillis() - EXPIRATION_DELAY)
        events.removeAll {
            if (it.date.before(expirationDate) || (blacklistedEvents?.contains(it.name) == true)) {
                eventsToDelete.add(it)
                return@removeAll true
            }

            return@removeAll false
        }

        // Runs even when nothing was removed, in which case the file is rewritten with the same
        // contents.
        deleteEventsFromBuffer(eventsToDelete)
    }

    @Synchronized
    private fun loadEventsFromBuffer(): MutableList<Event> {

        // A missing buffer file is the normal first-run state and yields an empty list silently;
        // malformed JSON is logged and also yields an empty list.
        try {
            val jsonArray = (context?.openFileInput(bufferFileName) ?: run {
                logger?.e(FAILED_TO_READ_EVENTS_FROM_BUFFER)
                return mutableListOf()
            }).bufferedReader().use { JSONArray(it.readText()) }
            return LocalStorage.decodeFromJSONArray(jsonArray, Event::class.java)
        } catch (exception: FileNotFoundException) {
            // No buffer file yet, nothing to load
        } catch (exception: JSONException) {
            logger?.e(FAILED_TO_READ_EVENTS_FROM_BUFFER, exception)
        }

        return mutableListOf()
    }

    /**
     * Unlike the send* methods, this writes on the caller's thread, skips name validation and does
     * not schedule an upload.
     */
    private fun persistApplicationEvent(eventName: String) {
        persistEvent(Event(eventName, EventType.APPLICATION))
    }

    @Synchronized
    private fun persistEventIntoBuffer(event: Event): Boolean {
        val events = loadEventsFromBuffer()
        events.add(event)

        try {
            (context?.openFileOutput(bufferFileName, Context.MODE_PRIVATE) ?: run {
                logger?.e(FAILED_TO_WRITE_EVENTS_TO_BUFFER)
                return false
            }).bufferedWriter()
                .use { it.write(LocalStorage.encodeToJSONArray(events).toString()) }
        } catch (exception: IOException) {
            logger?.e(FAILED_TO_WRITE_EVENTS_TO_BUFFER, exception)
            return false
        } catch (exception: JSONException) {
            logger?.e(FAILED_TO_WRITE_EVENTS_TO_BUFFER, exception)
            return false
        }

        return true
    }

    private fun postSendEventsDelayed(): Boolean {
        // postDelayed returns false once the looper is quitting, for example after shutdown.
        return handler.postDelayed({
            sendEvents()
        }, timeWindow).also {
            if (it) {
                logger?.d("Scheduled events to be sent in ${timeWindow / 1000.0} seconds")
            } else {
                logger?.e("Failed to schedule events sending")
            }
        }
    }

    private fun scheduleSendEvents() {
        if (isSendEventsScheduled) {
            logger?.d("Sending of events already scheduled")
            return
        }

        // The flag is set only if the post succeeded, so a failed post lets a later save try
        // again.
        if (postSendEventsDelayed()) {
            isSendEventsScheduled = true
        }
    }

    open fun sendEventsAsync(events: List<Event>, callback: (List<Event>?, String?) -> Unit) {
        requestManager?.sendEventsAsync(events, callback)
    }

    private fun sendEvents() {
        val events = loadEventsFromBuffer()

        deleteUnwantedEvents(events)

        if (events.isEmpty()) {
            logger?.d("No event to send")
            isSendEventsScheduled = false
            return
        }

        // The callback may run on another thread, so its handling is posted back to the handler to
        // keep the flag and file access on one thread.
        sendEventsAsync(events) { sentEvents, errorMessage ->
            handler.post {
                // On error nothing is rescheduled; the events stay buffered until the next save or
                // scheduleSendEventsAsync call starts a new chain.
                if (errorMessage != null) {
                    isSendEventsScheduled = false
                    logger?.e("Unable to send events to server: $errorMessage")
                } else {
                    if (!sentEvents.isNullOrEmpty()) deleteEventsFromBuffer(sentEvents)
                    // The flag stays true here; the next run either sends what was buffered
                    // meanwhile or finds the buffer empty and clears the flag.
                    postSendEventsDelayed()
                }
            }
        }
    }

    /**
     * Non-custom events are checked only for name length; custom events also need a lowercase name
     * and valid keys, for example a 65-character name or a 1025-character String value is
     * rejected.
     */
    private fun shouldNotSaveEvent(event: Event): Boolean {
        if (event.name.isEmpty()) {
            logger?.e("Event is ignored because name is empty")
            return true
        }

        if (event.name.length > MAX_NAME_SIZE) {
            logger?.e("Event \"${event.name}\" is ignored because name exceeds the max size allowed")
            return true
        }

        if (event.type == EventType.CUSTOM) {
            if (!event.name.matches(regex)) {
                logger?.e("Event \"${event.name}\" is ignored because name contains characters other than letters, numbers or underscores")
                return true
            }

            for (entry in event.parameters) {
                if (entry.key.isEmpty()) {
                    logger?.e("Event \"${event.name}\" is ignored because one of its parameter keys is empty")
                    return true
                }

                if (entry.key.length > MAX_PARAMETER_KEY_SIZE) {
                    logger?.e("Event \"${event.name}\" is ignored because one of its parameter keys exceeds the max size allowed")
                    return true
                }

                if (!entry.key.matches(regex)) {
                    logger?.e("Event \"${event.name}\" is ignored because one of its parameter keys contains characters other than letters, numbers or underscores")
                    return true
                }

                // Only String values are length-checked; values of other types pass unchanged.
                val value = entry.value as? String
                if ((value != null) && (value.length > MAX_PARAMETER_VALUE_SIZE)) {
                    logger?.e("Event \"${event.name}\" is ignored because one of its parameter values exceeds the max size allowed")
                    return true
                }
            }
        }

        return false
    }

    private fun shouldSaveInternalEvent(event: Event): Boolean {
        // Privacy events still pass when analytics are disabled, but the blacklist checks below
        // apply to them too.
        if ((deviceInfoManager?.analyticsEnabled == false) && (event.type != EventType.PRIVACY)) {
            logger?.i("Event \"${event.name}\" will not be sent because analytics are disabled")
            return false
        }

        blacklistManager?.let {
            if (it.areAllEventsBlacklisted()) {
                logger?.i("Event \"${event.name}\" will not be sent because all events are blacklisted")
                return false
            }

            if (it.isEventBlacklisted(event.name)) {
                logger?.i("Event \"${event.name}\" will not be sent because it is blacklisted")
                return false
            }
        }

        return true
    }

    /**
     * Notifies the trigger manager before any filtering, and writes synchronously without
     * scheduling a send.
     */
    fun persistEvent(event: Event) {
        localTriggerManager?.onEventLogged(event)
        deviceInfoManager?.userId?.let { event.userId = it }

        if (shouldSaveInternalEvent(event)) {
            logger?.i("Persisting event: ${event.toJSON()}")
            persistEventIntoBuffer(event)
        }
    }

    fun saveApplicationCrashed() {
        persistApplicationEvent(EVENT_NAME_CRASHED)
    }

    fun saveApplicationInstalled() {
        persistApplicationEvent(EVENT_NAME_INSTALLED)
    }

    fun saveApplicationUpdated() {
        persistApplicationEvent(EVENT_NAME_UPDATED)
    }

    fun saveEventAsync(event: Event) {
        // Validation comes first, so malformed events never reach the trigger manager, while
        // events later filtered out by analytics settings or the blacklist still do.
        if (shouldNotSaveEvent(event)) {
            return
        }

        localTriggerManager?.onEventLogged(event)
        if (!shouldSaveInternalEvent(event)) {
            return
        }

        deviceInfoManager?.userId?.let { event.userId = it }

        // The write and the scheduling run later on the handler thread, so this returns before the
        // event is stored.
        handler.post {
            logger?.i("Saving event: ${event.toJSON()}")
            persistEventIntoBuffer(event)
            scheduleSendEvents()
        }
    }

    fun scheduleSendEventsAsync() {
        handler.post {
            scheduleSendEvents()
        }
    }

    fun sendApplicationBackgrounded() {
        saveEventAsync(Event(EVENT_NAME_BACKGROUNDED, EventType.APPLICATION))
    }

    fun sendApplicationForegrounded() {
        saveEventAsync(Event(EVENT_NAME_FOREGROUNDED, EventType.APPLICATION))
    }

    fun sendApplicationLaunched() {
        saveEventAsync(Event(EVENT_NAME_LAUNCHED, EventType.APPLICATION))
    }

    fun sendLocation(location: Location) {
        // The event is dated with the fix time, so a fix older than the expiration delay is
        // dropped at the next send.
        val event = Event("Location", EventType.LOCATION, null, Date(location.time))
        event.putInternal("lat", location.latitude)
            .putInternal("lon", location.longitude)
            .putInternal("acc", location.accuracy)
            .putInternal("alt", location.altitude)

        saveEventAsync(event)
    }

    open fun sendPrivacyCollect() {
        saveEventAsync(Event("Collect", EventType.PRIVACY))
    }

    open fun sendPrivacyErase() {
        saveEventAsync(Event("Erase", EventType.PRIVACY))
    }

    open fun sendPrivacyRemove() {
        saveEventAsync(Event("Remove", EventType.PRIVACY))
    }

    fun shutdown() {
        // Runs ahead of pending work, then removes every queued callback, so saves and sends still
        // waiting in the queue never run; later posts to the stopped looper fail.
        handler.postAtFrontOfQueue {
            requestManager = null
            localTriggerManager = null
            logger = null
            blacklistManager = null
            deviceInfoManager = null
            handler.removeCallbacksAndMessages(null)
            handler.looper.quit()
        }
    }
}
