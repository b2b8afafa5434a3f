/*
 * Posts to the configuration endpoint on the domain as given, with no body. The parsed JSON object
 * and the error description go to the callback independently, so both can be set at once.
 */
package ai.meldavex.network

import org.json.JSONException
import org.json.JSONObject

internal class ConfigurationRequest(
    domain: String,
    protocol: String,
    private val callback: (configuration: JSONObject?, errorDescription: String?) -> Unit
) : Request(
    method = Request.Method.POST,
    path = "/api/configuration",
    type = Request.Type.PROTOCOL,
    domain = domain,
    protocol = protocol
) {
    override fun notifyResult() {
        // A body that is not a JSON object gives no configuration.
        val configuration = response?.string?.let { try { JSONObject(it) } catch (e: JSONException) { null } }
        callback(configuration, errorDescription)
    }
}
