/*
 * Immutable value pairing a name with a URL string, compared by content.
 */
package ai.meldavex.app.maker.viewer

data class StoredConfigInfo(val name: String, val url: String)
