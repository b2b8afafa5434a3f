/*
 * Registers a QA device by name, adding model and token only when given. The raw status code, null
 * without a response, goes to the callback with the error description.
 */
package ai.meldavex.network

import org.json.JSONObject

internal class QaDeviceRegistrationRequest(
    domain: String,
    protocol: String,
    private val name: String,
    private val model: String? = null,
    private val token: String? = null,
    private val callback: (statusCode: Int?, errorDescription: String?) -> Unit
) : Request(
    method = Request.Method.POST,
    path = "/api/registerQaDevice",
    type = Request.Type.PROTOCOL,
    domain = domain,
    protocol = protocol
) {
    override val body: JSONObject?
        get() = JSONObject().apply {
            put("name", name)
            model?.let { put("model", it) }
            token?.let { put("token", it) }
        }

    override fun notifyResult() {
        callback(response?.code, errorDescription)
    }
}
