/*
 * Enumerates the kinds of campaign condition. kotlinx.serialization reads and writes each one by
 * its SerialName string, such as CustomEvent, rather than by the constant name.
 */
package ai.meldavex.campaign

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConditionType {
    @SerialName("CustomEvent")
    CUSTOM_EVENT,

    @SerialName("ApplicationEvent")
    APPLICATION_EVENT,

    @SerialName("CampaignEvent")
    CAMPAIGN_EVENT,

    @SerialName("PrivacyEvent")
    PRIVACY_EVENT,

    @SerialName("LocationEvent")
    LOCATION_EVENT,

    @SerialName("AttributeChange")
    ATTRIBUTE_CHANGE,

    @SerialName("DeviceInfo")
    DEVICE_INFO
}
