/*
 * Serializable trigger settings: required conditions, plus an optional limit, frequency, cancel
 * conditions and delay.
 */
package ai.meldavex.campaign

import kotlinx.serialization.Serializable

@Serializable
data class Trigger(
    var limit: Int? = null,
    var frequency: TriggerFrequency? = null,
    var conditions: List<Condition>,
    var cancelConditions: List<Condition>? = null,
    var delay: Int? = null,
)
