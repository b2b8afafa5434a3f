/*
 * Holds a campaign's optional asset update time and push message; both default to null.
 */
package ai.meldavex.campaign

import ai.meldavex.push.PushMessage
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Contents(
        @SerialName("updatedAt")
        @Serializable(with = DateSerializer::class)
        var assetUpdatedAt: Date? = null,
        var grow: PushMessage? = null
)
