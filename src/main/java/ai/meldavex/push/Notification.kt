/*
 * Holds the push notification's title and body, plus an optional image URL that is serialized
 * under the key "image".
 */
package ai.meldavex.push

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Notification(
    var title: String,
    var body: String,
    @SerialName("image") var imageUrl: String? = null
)
