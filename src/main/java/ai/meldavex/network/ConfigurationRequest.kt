package ai.meldavex.network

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
        // A body that is not a JSON object makes the constructor throw, out of notifyResult,
        // before the callback runs.
        val configuration = response?.string?.let(::JSONObject)
        callback(configuration, errorDescription)
    }
}
