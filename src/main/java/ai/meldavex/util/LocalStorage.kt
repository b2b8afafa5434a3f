/*
 * Converts lists of Codable entities to and from JSON, either as arrays or as objects keyed by
 * uniqueKey. It also names the preferences file and the date pattern that other code uses.
 * Decoding builds each entity with the class's no-argument constructor and fills it through
 * fromJSON. Encoding calls toJSON on each entity. An entity that throws while being built, filled
 * or encoded is dropped, not passed on.
 */
package ai.meldavex.util

import org.json.JSONArray
import org.json.JSONObject

class LocalStorage {

    companion object {
        const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
        const val PREFERENCES_NAME = "GrowPreferences"

        fun <T : Codable> decodeFromJSONArray(jsonArray: JSONArray, entityClass: Class<T>): MutableList<T> {
            return mutableListOf<T>().apply {
                for (index in 0 until jsonArray.length()) {
                    // This read sits outside the try, so an element that is not a JSON object
                    // throws out of the whole method instead of being skipped.
                    val jsonObject = jsonArray.getJSONObject(index)
                    try {
                        // newInstance needs an accessible no-argument constructor; without one, or
                        // if fromJSON throws, this element is skipped.
                        entityClass.newInstance().also {
                            it.fromJSON(jsonObject)
                        }
                    } catch (throwable: Throwable) {
                        null
                    }?.let { this.add(it) }
                }
            }
        }

        fun <T : Codable> decodeFromJSONObject(jsonObject: JSONObject, entityClass: Class<T>): MutableList<T> {
            return mutableListOf<T>().apply {
                jsonObject.keys().forEach {
                    // As in the array version, a value that is not an object throws here and ends
                    // the whole decode.
                    val jsonObject = jsonObject.getJSONObject(it)
                    try {
                        entityClass.newInstance().also {
                            it.fromJSON(jsonObject)
                        }
                    } catch (throwable: Throwable) {
                        null
                    }?.let { this.add(it) }
                }
            }
        }

        fun <T : Codable> encodeToJSONArray(elements: List<T>): JSONArray {
            return JSONArray().apply {
                elements.forEach { entity ->
                    try {
                        entity.toJSON()
                    } catch (e: Throwable) {
                        null
                    }?.let {
                        this.put(it)
                    }
                }
            }
        }

        fun <T : Codable> encodeToJSONObject(elements: List<T>): JSONObject {
            return JSONObject().apply {
                elements.forEach { entity ->
                    try {
                        entity.toJSON()
                    } catch (e: Throwable) {
                        null
                    }?.let {
                        // Entities that share a uniqueKey overwrite each other, so only the last
                        // one in the list is kept.
                        this.put(entity.uniqueKey, it)
                    }
                }
            }
        }
    }

}
