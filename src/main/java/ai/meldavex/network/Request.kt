/*
 * Base for the API calls: subclasses supply body, query string, validity and result delivery. This
 * class builds the url and turns the stored response into an error message and a backoff date.
 * send must run first, since errorDescription, requestAllowedFrom and notifyResult all read the
 * response it stores.
 */
package ai.meldavex.network

import org.json.JSONObject
import java.net.URL
import java.util.Date
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours

abstract class Request(
    val method: Request.Method,
    open val path: String,
    val type: Request.Type,
    val domain: String,
    val protocol: String
) {
    enum class Method {
        POST, GET
    }

    enum class Type {
        PROTOCOL, DOWNLOAD
    }

    /**
     * Running byte total that batching subclasses add to in their add methods.
     */
    var size: Int = 0

    open val queryString: String? = null

    open val body: JSONObject? = null

    /**
     * Rebuilt on every read. path goes through its getter, so a subclass override such as
     * CampaignEventRequest's takes effect, and a null query adds nothing.
     */
    val url: URL
        get() = URL("$protocol://$domain$path" + queryString.orEmpty())

    open fun isValid() = true

    var response: Response? = null

    val errorDescription: String?
        get() {
            // No response at all yields the no-response error rather than null, so a request never
            // sent still counts as failed.
            val response = response ?: return RequestManager.ERROR_NO_SERVER_RESPONSE
            return when (response.code) {
                in 200 until 300 -> null
                400 -> "bad request"
                401 -> "missing authorization header"
                403 -> "either apiKey or applicationId doesn't match an existing app on the Grow platform"
                404 -> "not found"
                410 -> "apiKey is revoked"
                429 -> "over quota"
                else -> RequestManager.ERROR_INTERNAL_SERVER_ERROR
            }
        }

    /**
     * Backoff per status: 401 and 410 for a year, 403 for four hours, 429 for one day. It is null
     * without a response or for other statuses.
     */
    val requestAllowedFrom: Date?
        get() = response?.let {
            when (it.code) {
                401,
                410 -> Date(Date().time + 365.days.inWholeMilliseconds)
                403 -> Date(Date().time + 4.hours.inWholeMilliseconds)
                429 -> Date(Date().time + 1.days.inWholeMilliseconds)
                else -> null
            }
        }

    abstract fun notifyResult()

    fun send(sender: RequestSender) {
        response = sender.send(this)
    }
}
