/*
 * Checks Condition matching without Android. shouldIncrementCount compares an event or attribute
 * change with the condition's name, type, key and allowed values, using the declared value type
 * and operator. isReached compares a count with the threshold.
 */
package ai.meldavex.campaign

import ai.meldavex.campaign.ConditionType.ATTRIBUTE_CHANGE
import ai.meldavex.campaign.ConditionType.CUSTOM_EVENT
import ai.meldavex.campaign.ConditionValueOperator.EQUAL
import ai.meldavex.campaign.ConditionValueOperator.GREATER
import ai.meldavex.campaign.ConditionValueOperator.LESS_OR_EQUAL
import ai.meldavex.campaign.ConditionValueType.BOOLEAN
import ai.meldavex.campaign.ConditionValueType.DATE
import ai.meldavex.campaign.ConditionValueType.NUMBER
import ai.meldavex.campaign.ConditionValueType.STRING
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class ConditionTest {
    /**
     * Builds a custom event condition named e on key k; each extra string is an allowed value.
     */
    private fun event(valueType: ConditionValueType?, operator: ConditionValueOperator?, vararg values: String?) =
        Condition("e", CUSTOM_EVENT, key = "k", values = values.toList(), valueType = valueType, valueOperator = operator)

    /**
     * The name and key default to the condition's own, so each assertion changes only the one
     * thing it checks.
     */
    private fun Condition.matches(value: Any?, name: String = "e", key: String = "k") = shouldIncrementCount(name, type, key, value)

    @Test
    fun eventValuesCompareByTheirType() {
        // As a NUMBER, 10 is greater than 9. As a STRING the same comparison fails, because string
        // order puts "10" before "9".
        assertTrue(event(NUMBER, GREATER, "9").matches(10))
        assertFalse(event(STRING, GREATER, "9").matches("10"))
        // With no operator, matching any listed value is enough.
        assertTrue(event(STRING, null, "a", "b").matches("b"))
        // Boolean text matches whatever its case.
        assertTrue(event(BOOLEAN, EQUAL, "TRUE").matches(true))
        // Dates compare as instants. Date(0) falls before the listed date, so LESS_OR_EQUAL holds
        // and GREATER fails.
        assertTrue(event(DATE, LESS_OR_EQUAL, "2024-01-31T00:00:00.000+0000").matches(Date(0)))
        assertFalse(event(DATE, GREATER, "2024-01-31T00:00:00.000+0000").matches(Date(0)))
        // A string value does not satisfy a NUMBER condition, even with the same text.
        assertFalse(event(NUMBER, EQUAL, "3").matches("3"))
        assertFalse(event(NUMBER, EQUAL, "3").matches(3, name = "other"))
        assertFalse(event(NUMBER, EQUAL, "3").matches(3, key = "other"))
        // The type passed in must equal the condition's own type.
        assertFalse(event(NUMBER, EQUAL, "3").shouldIncrementCount("e", ATTRIBUTE_CHANGE, "k", 3))
        // A condition with no key and no values matches any key and a null value.
        assertTrue(Condition("e", CUSTOM_EVENT).matches(null, key = "any"))
    }

    @Test
    fun attributeChangesAndThresholds() {
        // A null among the values matches an attribute change with no value. A listed value
        // matches only when that value is passed.
        assertTrue(Condition("plan", ATTRIBUTE_CHANGE, values = listOf(null), valueType = STRING).shouldIncrementCount("plan", ATTRIBUTE_CHANGE))
        assertFalse(Condition("plan", ATTRIBUTE_CHANGE, values = listOf("gold"), valueType = STRING).shouldIncrementCount("plan", ATTRIBUTE_CHANGE))
        assertTrue(Condition("plan", ATTRIBUTE_CHANGE, values = listOf("gold"), valueType = STRING).shouldIncrementCount("plan", ATTRIBUTE_CHANGE, value = "gold"))
        // Reached means a count at or above the threshold. With no threshold one occurrence is
        // enough, and zero never is.
        assertFalse(Condition("e", CUSTOM_EVENT, threshold = 3).isReached(2))
        assertTrue(Condition("e", CUSTOM_EVENT, threshold = 3).isReached(3) && Condition("e", CUSTOM_EVENT).isReached(1))
        assertFalse(Condition("e", CUSTOM_EVENT).isReached(0))
    }
}
