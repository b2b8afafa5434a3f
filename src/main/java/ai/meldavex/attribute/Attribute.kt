/*
 * A per-user attribute whose value is kept as a nullable string tagged with a type, converted to
 * and from JSON under the companion's field names. Instances sort by date, and uniqueKey joins key
 * and userId.
 */
package ai.meldavex.attribute

import ai.meldavex.util.Codable
import org.json.JSONObject
import java.text.ParseException
import java.util.Date

data class Attribute(
        var key: String = "",
        var value: String? = null,
        var type: AttributeType = AttributeType.STRING,
        var userId: String = "",
        var date: Date = Date()) : Codable, Comparable<Attribute> {
    companion object {
        const val KEY = "key"
        const val VALUE = "value"
        const val TYPE = "type"
        const val USER_ID = "userId"
        const val DATE = "date"
    }

    /**
     * Equal dates compare as 0 even when the keys differ.
     */
    override fun compareTo(other: Attribute): Int {
        return date.compareTo(other.date)
    }

    override fun fromJSON(json: JSONObject) {
        key = json.getString(KEY)
        // A missing or JSON-null value becomes Kotlin null, and toJSON writes it back as
        // JSONObject.NULL.
        value = if (json.has(VALUE) && !json.isNull(VALUE)) json.getString(VALUE) else null
        type = AttributeType.fromInt(json.getInt(TYPE)) as AttributeType
        userId = json.getString(USER_ID)
        // The date is stored as epoch milliseconds, matching date.time in toJSON.
        date = Date(json.getLong(DATE))
    }

    /** Converts the stored string value to an object matching [type], or null if it can't be converted. */
    val rawValue get() = when (type) {
        AttributeType.STRING -> value
        AttributeType.NUMBER -> value?.let { try { it.toDouble() } catch(e: NumberFormatException) { null } }
        // Only "true", in any letter case, gives true, so "yes" gives false.
        AttributeType.BOOLEAN -> value?.toBoolean()
        AttributeType.DATE -> value?.let { try { AttributeManager.DATE_FORMAT.parse(it) } catch(e: ParseException) { null } }
    }

    override val uniqueKey: String get() {
        return key + userId
    }

    override fun toJSON(): JSONObject {
        return JSONObject()
                .put(KEY, key)
                .put(VALUE, value ?: JSONObject.NULL)
                .put(TYPE, type.value)
                .put(USER_ID, userId)
                .put(DATE, date.time)
    }
}
