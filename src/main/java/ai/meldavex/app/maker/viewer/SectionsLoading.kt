/*
 * Holds a single defaultSection index.
 */
package ai.meldavex.app.maker.viewer

data class SectionsLoading(
    val defaultSection: Int
)
