/*
 * Describes a push message by its id, optional opening URL, landing and local-trigger ids, tag and
 * receive time, wrapping the Notification content.
 */
package ai.meldavex.push

import java.util.Date
import kotlinx.serialization.Serializable

/**
 * When dateReceived is not passed or is absent from decoded input, it defaults to the current time
 * in epoch milliseconds.
 */
@Serializable
data class PushMessage(
    val id: String,
    val openingUrl: String? = null,
    val landingId: String? = null,
    val notification: Notification,
    var tag: String? = null,
    var dateReceived: Long = Date().time,
    var localTriggerId: String? = null,
)
