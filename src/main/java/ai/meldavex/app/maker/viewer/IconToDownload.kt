/*
 * Holds a name and a URL together as one immutable value.
 */
package ai.meldavex.app.maker.viewer

data class IconToDownload(
    val name: String,
    val url: String
)
