/*
 * Serializes CampaignType as its bare integer code, so the encoded form holds 1 or 2 rather than
 * an enum name.
 */
package ai.meldavex.campaign

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object CampaignTypeSerializer : KSerializer<CampaignType> {
    /**
     * An unrecognised integer makes fromInt throw, so decoding fails instead of producing a
     * default type.
     */
    override fun deserialize(decoder: Decoder): CampaignType {
        return CampaignType.fromInt(decoder.decodeInt())
    }

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("ai.meldavex.campaign.CampaignTypeSerializer", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: CampaignType) {
        encoder.encodeInt(value.value)
    }
}
