/*
 * Maps the two campaign kinds to integer codes; fromInt throws for any code other than 1 or 2.
 */
package ai.meldavex.campaign

enum class CampaignType(val value: Int) {
    INAPP(1),
    NOTIFICATION(2);

    companion object {
        fun fromInt(value: Int) = when (value) {
            1 -> INAPP
            2 -> NOTIFICATION
            else -> throw Exception("Unknown CampaignType $value")
        }
    }
}
