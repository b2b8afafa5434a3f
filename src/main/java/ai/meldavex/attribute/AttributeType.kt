/*
 * Maps each attribute kind to a fixed integer code and back again.
 */
package ai.meldavex.attribute

enum class AttributeType(val value: Int) {
    STRING(1),
    NUMBER(2),
    BOOLEAN(3),
    DATE(4);

    companion object {
        /**
         * Any code outside 1 to 4 yields null rather than throwing.
         */
        fun fromInt(value: Int): AttributeType? = when (value) {
            1 -> STRING
            2 -> NUMBER
            3 -> BOOLEAN
            4 -> DATE
            else -> null
        }
    }
}
