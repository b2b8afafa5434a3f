package ai.meldavex.network

import org.json.JSONException
import org.json.JSONObject

internal class ConfigurationRequest(
    domain: String,
    protocol: String,
    private val callback: (configuration: JSONObject?, errorDescription: String?) -> Unit
) : ai.meldavex.network.Request(
    method = ai.meldavex.network.Request.Method.POST,
    path = "/api/configuration",
    type = ai.meldavex.network.Request.Type.PROTOCOL,
    domain = domain,
    protocol = protocol
) {
    override fun notifyResult() {
        // A body that is not a JSON object gives no configuration.
        val configuration = response?.string?.let { try { JSONObject(it) } catch (e: JSONException) { null } }
        callback(configuration, errorDescription)
    }
}
