/*
 * Bundles a Configuration, a default tab index and the rawJson string.
 */
package ai.meldavex.app.maker.viewer

data class ParsedConfiguration(
    val configuration: Configuration,
    val defaultTabIndex: Int,
    val rawJson: String
)
