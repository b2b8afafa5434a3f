/*
 * Batches attributes into one POST body capped by maxSize, sent to a prefixed domain unless test
 * mode is on. notifyResult passes the batch to the callback, or an empty list with the error.
 */
package ai.meldavex.network

import ai.meldavex.attribute.Attribute
import org.json.JSONArray
import org.json.JSONObject

internal class AttributeRequest(
    domain: String,
    protocol: String,
    isTestModeEnabled: Boolean = false,
    private val maxSize: Int = 51200,
    private val callback: (attributes: List<Attribute>, errorDescription: String?) -> Unit
) : Request(
    method = Request.Method.POST,
    path = "/api/attributes",
    type = Request.Type.PROTOCOL,
    domain = if (!isTestModeEnabled) "valet-data.$domain" else domain,
    protocol = protocol
) {
    private val attributes = mutableListOf<Attribute>()

    fun add(attribute: Attribute): Boolean {
        val byteArraySize = attribute.toJSON().toString().toByteArray().size
        // Only each attribute's own JSON bytes count toward the cap. At size 51000, a 300-byte
        // attribute makes 51300, which is over 51200, so it is refused and the batch is unchanged.
        if (size + byteArraySize <= maxSize) {
            size += byteArraySize
            attributes.add(attribute)
            return true
        }
        return false
    }

    override val body: JSONObject
        get() = JSONObject().apply {
            put("attributes", JSONArray().apply {
                attributes.forEach { put(it.toJSON()) }
            })
        }

    override fun isValid() = attributes.isNotEmpty()

    override fun notifyResult() {
        errorDescription?.let {
            callback(emptyList(), it)
        } ?: callback(attributes, null)
    }
}
