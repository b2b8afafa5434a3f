/*
 * Lists the value types a condition compares; each is serialized under a lowercase name such as
 * string or date.
 */
package ai.meldavex.campaign

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConditionValueType {
    @SerialName("string")
    STRING,

    @SerialName("number")
    NUMBER,

    @SerialName("boolean")
    BOOLEAN,

    @SerialName("date")
    DATE
}
