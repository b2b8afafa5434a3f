/*
 * Fetches the campaign list and reports either decoded Campaign objects or null with an error
 * description. A failed status is checked first; then the body must parse as a JSON array, whose
 * elements are decoded one by one.
 */
package ai.meldavex.network

import ai.meldavex.campaign.Campaign
import ai.meldavex.util.Logger
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONArray

internal class CampaignsRequest(
    domain: String,
    protocol: String,
    private val screenDensity: Int,
    private val language: String,
    isTestModeEnabled: Boolean = false,
    private val callback: (campaigns: List<Campaign>?, errorDescription: String?) -> Unit,
    private val logger: Logger? = null
) : Request(
    method = Request.Method.GET,
    path = "/api/campaigns",
    type = Request.Type.PROTOCOL,
    domain = if (!isTestModeEnabled) "inapp.$domain" else domain,
    protocol = protocol
) {
    override val queryString: String
        get() = "?dpi=$screenDensity&lang=$language&version=2"

    override fun notifyResult() {
        // A failed status returns before the body is read, so no list reaches the callback
        // alongside an error.
        errorDescription?.let {
            callback(null, it)
            return
        }
        val string = response?.string
        if (string != null) {
            try {
                val campaignsJsonArray = JSONArray(string)
                val campaigns = mutableListOf<Campaign>()
                // A bad element is logged and skipped rather than failing the whole list. An array
                // of three whose second element fails decoding yields two campaigns and no error.
                repeat(campaignsJsonArray.length()) { index ->
                    try {
                        val campaignJsonString = campaignsJsonArray.getString(index)
                        campaigns.add(Json.decodeFromString<Campaign>(campaignJsonString))
                    } catch (throwable: Throwable) {
                        logger?.e("Campaign #$index is invalid", throwable)
                    }
                }
                callback(campaigns, null)
            } catch (e: Exception) {
                // Reached when the body does not parse as a JSON array.
                callback(null, "unable to parse server response, ${e.message}")
            }
            return
        }
        // With a success status the response exists, so this is reached only when it carries no
        // string body.
        callback(null, "can't find campaign list in server response")
    }
}
