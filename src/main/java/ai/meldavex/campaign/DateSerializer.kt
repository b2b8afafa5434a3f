/*
 * Lets kotlinx.serialization read and write a Date field as a single string, using
 * AttributeManager's shared DATE_FORMAT for both directions. Whatever that formatter writes, it
 * must also be able to read back.
 */
package ai.meldavex.campaign

import ai.meldavex.attribute.AttributeManager
import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Dates are written as strings in the SDK's date format, AttributeManager.DATE_FORMAT.
 */
object DateSerializer : KSerializer<Date> {
    /**
     * Declared as a primitive string, so in JSON the date is a plain string value and not an
     * object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("ai.meldavex.campaign.DateSerializer", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Date {
        return AttributeManager.DATE_FORMAT.parse(decoder.decodeString())
    }

    override fun serialize(encoder: Encoder, value: Date) {
        encoder.encodeString(AttributeManager.DATE_FORMAT.format(value))
    }
}
