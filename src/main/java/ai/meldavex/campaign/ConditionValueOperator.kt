/*
 * Lists the comparison operators a condition can use; each is serialized as a symbol such as == or
 * >=.
 */
package ai.meldavex.campaign

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConditionValueOperator {
    @SerialName("==")
    EQUAL,

    @SerialName(">")
    GREATER,

    @SerialName("<")
    LESS,

    @SerialName(">=")
    GREATER_OR_EQUAL,

    @SerialName("<=")
    LESS_OR_EQUAL
}
