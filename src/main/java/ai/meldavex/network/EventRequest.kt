/*
 * Batches events into one POST body under a byte cap, sent to a prefixed domain unless test mode
 * is on. The class is open, so subclasses can change the path.
 */
package ai.meldavex.network

import ai.meldavex.event.Event
import org.json.JSONArray
import org.json.JSONObject

internal open class EventRequest(
    domain: String,
    protocol: String,
    isTestModeEnabled: Boolean = false,
    private val maxSize: Int = 51200,
    private val callback: (events: List<Event>, errorDescription: String?) -> Unit
) : Request(
    method = Request.Method.POST,
    path = "/api/events",
    type = Request.Type.PROTOCOL,
    domain = if (!isTestModeEnabled) "valet-data.$domain" else domain,
    protocol = protocol
) {
    private val events = mutableListOf<Event>()

    fun add(event: Event): Boolean {
        val byteArraySize = event.toJSON().toString().toByteArray().size
        // An event whose JSON alone exceeds maxSize can never be added, even to an empty request.
        // A refused add leaves size and the list untouched.
        if (size + byteArraySize <= maxSize) {
            size += byteArraySize
            events.add(event)
            return true
        }
        return false
    }

    override val body: JSONObject
        get() = JSONObject().apply {
            put("events", JSONArray().apply {
                events.forEach { put(it.toJSON()) }
            })
        }

    override fun isValid() = events.isNotEmpty()

    override fun notifyResult() {
        // On error the callback gets an empty list, not the unsent events.
        errorDescription?.let {
            callback(emptyList(), it)
        } ?: callback(events, null)
    }
}
