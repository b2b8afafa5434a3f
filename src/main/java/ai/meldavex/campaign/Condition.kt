/*
 * Condition is one serializable campaign trigger rule that decides whether an event, attribute
 * change or device fact matches it. shouldIncrementCount checks the condition type first, then
 * picks a value comparator from valueType, then applies name, key and value rules for each
 * condition type. isReached compares a count supplied by the caller against threshold.
 * isAppVersionMatches compares the installed app version against values through SemVer. Every
 * comparison path reads the shared valueOperator, and any operator not listed there falls back to
 * equality.
 */
package ai.meldavex.campaign

import ai.meldavex.attribute.AttributeManager
import ai.meldavex.util.getAppVersion
import android.content.Context
import java.util.Date
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Condition(
    val name: String,
    val type: ConditionType,
    val key: String? = null,
    val values: List<String?>? = null,
    val valueType: ConditionValueType? = null,
    val valueOperator: ConditionValueOperator? = null,
    val threshold: Int? = null
) {
    /**
     * Gives the sign of version1 versus version2: negative, zero or positive, as defined by
     * SemVer's ordering.
     */
    private fun compareAppVersions(version1: String, version2: String): Int {
        val semVer1 = SemVer.parse(version1)
        val semVer2 = SemVer.parse(version2)
        return semVer1.compareTo(semVer2)
    }

    /**
     * Missing values or operator, or a condition that is not the DEVICE_INFO app-version one,
     * gives false. Otherwise any single non-null value satisfying the operator is enough, with the
     * installed version on the left, so GREATER means the installed version sorts after the value.
     */
    fun isAppVersionMatches(context: Context): Boolean {
        val campaignValues = values ?: return false
        val operator = valueOperator ?: return false
        if (type != ConditionType.DEVICE_INFO) return false
        if (name != LocalTriggerManager.NAME_APP_VERSION) return false
        val appVersion = getAppVersion(context)

        return campaignValues.any { value ->
            if (value == null) return@any false

            val comparison = compareAppVersions(appVersion, value)
            when (operator) {
                ConditionValueOperator.GREATER_OR_EQUAL -> comparison >= 0
                ConditionValueOperator.LESS_OR_EQUAL -> comparison <= 0
                ConditionValueOperator.GREATER -> comparison > 0
                ConditionValueOperator.LESS -> comparison < 0
                else -> comparison == 0
            }
        }
    }

    /**
     * With no threshold, one occurrence suffices: count 1 gives 1 >= 1, which is true. With
     * threshold 3, a count of 2 gives false.
     */
    fun isReached(count: Int): Boolean {
        return count >= (threshold ?: 1)
    }

    /**
     * Marked Transient so the lambda is left out of serialization. It compares text
     * lexicographically, so "10" sorts before "9" because '1' < '9'. The cast assumes the caller
     * has already rejected non-String values, and a null expected value never matches.
     */
    @Transient
    private val checkValueString = { value: Any, campaignValue: String? ->
        var isConditionFulfilled = false
        if (campaignValue != null) {
            val result = (value as String).compareTo(campaignValue)
            isConditionFulfilled = when (valueOperator) {
                ConditionValueOperator.GREATER_OR_EQUAL -> result >= 0
                ConditionValueOperator.LESS_OR_EQUAL -> result <= 0
                ConditionValueOperator.GREATER -> result > 0
                ConditionValueOperator.LESS -> result < 0
                else -> result == 0
            }
        }
        isConditionFulfilled
    }


    /**
     * The early returns inside the valueType branches leave the whole method with false when the
     * value's runtime type does not fit the declared valueType.
     */
    fun shouldIncrementCount(
        name: String,
        type: ConditionType,
        key: String? = null,
        value: Any? = null
    ): Boolean {
        if (this.type != type) return false

        // checkValueFunc stays null only when valueType and values are both null, and in that case
        // no value check is made at all.
        val checkValueFunc: ((Any, String?) -> Boolean)? = when (valueType) {
            ConditionValueType.STRING -> {
                if (value != null && value !is String) return false
                checkValueString
            }

            ConditionValueType.NUMBER -> {
                if (value != null && value !is Number) return false
                fun(value: Any, campaignValue: String?): Boolean {
                    if (campaignValue == null) return false
                    val number = (value as Number).toDouble()
                    val campaignNumber = campaignValue.toDouble()
                    return when (valueOperator) {
                        ConditionValueOperator.GREATER_OR_EQUAL -> number >= campaignNumber
                        ConditionValueOperator.LESS_OR_EQUAL -> number <= campaignNumber
                        ConditionValueOperator.GREATER -> number > campaignNumber
                        ConditionValueOperator.LESS -> number < campaignNumber
                        else -> number == campaignNumber
                    }
                }
            }

            ConditionValueType.BOOLEAN -> {
                if (value != null && value !is Boolean) return false
                fun(value: Any, campaignValue: String?): Boolean {
                    if (campaignValue == null) return false
                    // String.toBoolean is true only for "true", ignoring case. Any other text
                    // reads as false, so a value of false matches the expected value "no".
                    return value as Boolean == campaignValue.toBoolean()
                }
            }

            ConditionValueType.DATE -> {
                if (value != null && value !is Date) return false
                fun(value: Any, campaignValue: String?): Boolean {
                    if (campaignValue == null) return false
                    // Date.compareTo orders by instant, so the operators mean later or earlier
                    // than the parsed expected date.
                    val result: Int =
                        (value as Date).compareTo(AttributeManager.DATE_FORMAT.parse(campaignValue))
                    return when (valueOperator) {
                        ConditionValueOperator.GREATER_OR_EQUAL -> result >= 0
                        ConditionValueOperator.LESS_OR_EQUAL -> result <= 0
                        ConditionValueOperator.GREATER -> result > 0
                        ConditionValueOperator.LESS -> result < 0
                        else -> result == 0
                    }
                }
            }

            // Without a value type, values are compared as strings
            null -> {
                if (values == null) {
                    null
                } else {
                    if (value != null && value !is String) return false
                    checkValueString
                }
            }
        }

        // For event types a comparator makes a null value fail, while ATTRIBUTE_CHANGE can still
        // match a null value.
        return when (this.type) {
            ConditionType.LOCATION_EVENT,
            ConditionType.PRIVACY_EVENT,
            ConditionType.APPLICATION_EVENT,
            ConditionType.CAMPAIGN_EVENT,
            ConditionType.CUSTOM_EVENT -> {
                if (this.name != name) return false
                // A condition without a key accepts any key, including null.
                if (this.key != null) {
                    if (this.key != key) return false
                }
                if (checkValueFunc != null) {
                    values != null && value != null && values.any { checkValueFunc(value, it) }
                } else {
                    true
                }
            }

            ConditionType.ATTRIBUTE_CHANGE -> {
                if (this.name != name) return false
                if (checkValueFunc != null) {
                    if (value != null && values != null) {
                        values.any { checkValueFunc(value, it) }
                    } else {
                        // A missing value matches only when null is one of the expected values
                        values?.contains(null) ?: false
                    }
                } else {
                    true
                }
            }

            // Device info conditions match on name alone here, and values are checked only by
            // isAppVersionMatches.
            ConditionType.DEVICE_INFO -> {
                this.name == name
            }
        }
    }

    /**
     * Lists the constructor properties in their declared order and leaves out the checkValueString
     * lambda.
     */
    override fun toString(): String {
        return "Condition(name=$name, type=$type, key=$key, values=$values, valueType=$valueType, valueOperator=$valueOperator, threshold=$threshold)"
    }
}
