/*
 * Groups one section's title, icon file, URL, display flags, optional header colour and logo URL.
 */
package ai.meldavex.app.maker.viewer

data class SectionConfig(
    val title: String,
    val iconFilename: String,
    val url: String,
    val preventZooming: Boolean,
    val pullToRefresh: Boolean,
    val hasHeader: Boolean,
    val headerHasBackAction: Boolean,
    val headerBackgroundColor: String?,
    val logoUrl: String?
)
