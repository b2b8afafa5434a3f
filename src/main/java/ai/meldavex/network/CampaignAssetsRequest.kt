/*
 * Downloads one campaign's assets by messageId and passes the received file, or null, with any
 * error to the callback.
 */
package ai.meldavex.network

import java.io.File

internal class CampaignAssetsRequest(
    val messageId: String,
    domain: String,
    protocol: String,
    private val screenDensity: Int,
    private val language: String,
    isTestModeEnabled: Boolean = false,
    private val callback: (file: File?, errorDescription: String?) -> Unit
) : Request(
    method = Request.Method.GET,
    path = "/api/campaign/$messageId",
    type = Request.Type.DOWNLOAD,
    domain = if (!isTestModeEnabled) "inapp.$domain" else domain,
    protocol = protocol
) {
    /**
     * A density of 480 and language en append ?dpi=480&lang=en&version=2 to the url.
     */
    override val queryString: String
        get() = "?dpi=$screenDensity&lang=$language&version=2"

    override fun notifyResult() {
        callback(response?.file, errorDescription)
    }
}
