/*
 * Holds two mutable integers, period and limit, serializable with kotlinx.serialization.
 */
package ai.meldavex.campaign

import kotlinx.serialization.Serializable

@Serializable
data class TriggerFrequency(
    var period: Int, var limit: Int
)
