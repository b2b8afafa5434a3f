/*
 * Immutable bundle of tab bar styling values: colors and font names as strings, sizes as integers.
 */
package ai.meldavex.app.maker.viewer

/**
 * Every field except showLabelText may be null, so readers must handle absent values.
 */
data class TabBarStyle(
    val backgroundColor: String?,
    val iconDefaultTintColor: String?,
    val iconSelectedTintColor: String?,
    val iconSize: Int?,
    val labelDefaultFontColor: String?,
    val labelDefaultFontName: String?,
    val labelSelectedFontColor: String?,
    val labelSelectedFontName: String?,
    val labelFontSize: Int?,
    val showLabelText: Boolean,
    val translucent: Boolean?
)
