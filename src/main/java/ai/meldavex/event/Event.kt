/*
 * Models an analytics event with a name, a type, an optional user id, a timestamp and a parameter
 * map, and converts it to and from JSON for storage. The JSON keys are the companion constants.
 * The type is stored by its ordinal and the date as epoch milliseconds. send hands the event to
 * the main manager's event manager, and does nothing when either of them is null.
 */
package ai.meldavex.event

import ai.meldavex.Grow
import ai.meldavex.mainManager
import ai.meldavex.util.Codable
import java.util.Date
import java.util.HashMap
import org.json.JSONObject

data class Event(
    var name: String = "",
    var type: EventType= EventType.CUSTOM,
    var userId: String? = null,
    var date: Date = Date()
) : Grow.Events.Event, Codable {
    // region Internal properties
    val parameters = HashMap<String, Any>()
    override val uniqueKey: String
        get() = ""
    // endregion

    // region Lifecycle
    init {
        // Custom event names are stored in lower case
        if(type == EventType.CUSTOM) {
            // Applied only at construction, so names set later, such as by fromJSON, keep their
            // case.
            name = name.lowercase()
        }
    }
    // endregion

    // region Public functions
    override fun put(key: String, value: String): Event {
        // Public keys are lower-cased, so put("Level", "x") stores under "level", while
        // putInternal keeps keys exactly as given.
        parameters[key.lowercase()] = value
        return this
    }

    /**
     * Parameters are not compared, so events that differ only in parameters are equal; hashCode
     * uses the same four fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Event) return false
        if (name != other.name) return false
        if (type != other.type) return false
        if (userId != other.userId) return false
        if (date != other.date) return false
        return true
    }

    override fun fromJSON(json: JSONObject) {
        name = json.getString(NAME)
        val parameters = if(json.has(PARAMETERS) && !json.isNull(PARAMETERS)) json.getJSONObject(PARAMETERS) else JSONObject()
        // Existing entries are not cleared, so the parsed parameters merge into the current map.
        parameters.keys().forEach {
            this.parameters[it] = parameters[it]
        }
        // An ordinal outside EventType's range throws.
        type = EventType.values()[json.getInt(TYPE)]
        userId = if(json.has(USER_ID) && !json.isNull(USER_ID)) json.getString(USER_ID) else null
        date = Date(json.getLong(DATE))
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + (userId?.hashCode() ?: 0)
        result = 31 * result + date.hashCode()
        return result
    }

    fun putInternal(key: String, value: Any): Event {
        parameters[key] = value
        return this
    }

    override fun send() {
        mainManager?.eventManager?.saveEventAsync(this)
    }

    override fun toJSON(): JSONObject {
        val json = JSONObject()
            .put(NAME, name)
            .put(TYPE, type.ordinal)
            .put(USER_ID, userId)
        if(parameters.size > 0) {
            val parameters = JSONObject()
            this.parameters.keys.forEach {
                parameters.put(it, this.parameters[it])
            }
            json.put(PARAMETERS, parameters)
        }
        json.put(DATE, date.time)
        return json
    }
    // endregion

    // region Companion
    companion object {
        const val DATE = "date"
        const val NAME = "name"
        const val PARAMETERS = "parameters"
        const val TYPE = "type"
        const val USER_ID = "userId"
    }
    // endregion
}
