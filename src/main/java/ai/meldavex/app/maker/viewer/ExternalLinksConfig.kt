/*
 * Holds the external_links same_domain and different_domain strings, which are "" when absent.
 */
package ai.meldavex.app.maker.viewer

data class ExternalLinksConfig(
    val sameDomain: String,
    val differentDomain: String
)
