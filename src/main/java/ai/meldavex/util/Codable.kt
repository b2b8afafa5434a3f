/*
 * Contract for entities that LocalStorage stores as JSON, keyed by uniqueKey.
 */
package ai.meldavex.util

import org.json.JSONObject

interface Codable {
    val uniqueKey: String
    fun fromJSON(json: JSONObject)
    fun toJSON(): JSONObject
}
