/*
 * Reads the array under the key as strings, skipping elements whose getString throws; a missing
 * key gives an empty list.
 */
package ai.meldavex.util

import org.json.JSONObject

fun JSONObject.optStringList(key: String): List<String> = arrayListOf<String>().apply {
    optJSONArray(key)?.let { jsonArray ->
        for (index in 0 until jsonArray.length()) {
            try {
                jsonArray.getString(index)
            } catch (throwable: Throwable) {
                null
            }?.also { add(it) }
        }
    }
}
