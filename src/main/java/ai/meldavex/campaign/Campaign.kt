/*
 * Holds a serializable campaign whose dates and type go through custom serializers, with the dates
 * written under the keys start and end.
 */
package ai.meldavex.campaign

import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Campaign(
    @Serializable(with = DateSerializer::class)
    @SerialName("start")
    var startDate: Date,

    @Serializable(with = DateSerializer::class)
    @SerialName("end")
    var endDate: Date,

    var id: String,

    @Serializable(with = CampaignTypeSerializer::class)
    var type: CampaignType,

    var contents: Contents,
    var trigger: Trigger? = null
) {
    /**
     * Computed on every read, so it tracks later reassignments of the mutable trigger.
     */
    val hasTrigger: Boolean
        get() = trigger != null
}
