/*
 * Sends events exactly like EventRequest, with the same size cap, domain rule and callback; only
 * the path, and so the url, differs.
 */
package ai.meldavex.network

import ai.meldavex.event.Event

internal class CampaignEventRequest(
    domain: String,
    protocol: String,
    isTestModeEnabled: Boolean = false,
    maxSize: Int = 51200,
    callback: (events: List<Event>, errorDescription: String?) -> Unit
) : EventRequest(domain, protocol, isTestModeEnabled, maxSize, callback) {

    override val path: String
        get() = "/api/campaignEvents"
}
