package ai.meldavex.app.maker.viewer

import android.net.Uri
import android.util.Log

internal object DeepLinkHandler {

    private val SUPPORTED_CUSTOM_SCHEMES = setOf(
        "ai.meldavex.app.maker.viewer",
        "ai.meldavex.app.maker.viewer.local",
        "ai.meldavex.app.maker.viewer.beta",
        "ai.meldavex.app.maker.viewer.mkt"
    )

    private val SUPPORTED_UNIVERSAL_LINK_HOSTS = setOf(
        "viewer.example",
        "beta-tunnel.example",
        ""
    )

    /**
     * Check if the scheme is supported (either custom scheme or HTTP(S) universal link)
     */
    fun isSupportedScheme(uri: Uri): Boolean {
        uri.scheme?.let { scheme ->
            val schemeLower = scheme.lowercase()
            val host = uri.host?.lowercase() ?: ""
            
            Log.d("DeepLinkHandler", "📥 Checking URI: $uri (scheme: $schemeLower, host: $host)")
            
            val isCustomScheme = schemeLower in SUPPORTED_CUSTOM_SCHEMES
            val isUniversalLink = schemeLower == "https" || schemeLower == "http"
            val isHostSupported = isUniversalLink && host in SUPPORTED_UNIVERSAL_LINK_HOSTS
            
            val isSupported = isCustomScheme || isHostSupported
            Log.d("DeepLinkHandler", "Supported: $isSupported (customScheme: $isCustomScheme, universalLink: $isHostSupported)")
            return isSupported
        }
        return false
    }

    /**
     * Resolve the configuration server base URL from the URI scheme.
     */
    private fun resolveConfigurationServerBaseURL(uri: Uri): String {
        val scheme = uri.scheme?.lowercase() ?: ""
        val host = uri.host?.lowercase() ?: ""
        
        return when (scheme) {
            "ai.meldavex.app.maker.viewer.mkt" -> "https://viewer.example/configuration_viewer/android/"
            "ai.meldavex.app.maker.viewer.beta" -> "https://beta-api.example/configuration_viewer/android/"
            "ai.meldavex.app.maker.viewer.local" -> "https://local-tunnel.example/configuration_viewer/android/"
            "ai.meldavex.app.maker.viewer" -> "https://api.example/configuration_viewer/android/"
            else -> {
                // For HTTPS/HTTP universal links, pick the server by host
                if (scheme == "https" || scheme == "http") {
                    when (host) {
                        "viewer.example", "" -> "https://viewer.example/configuration_viewer/android/"
                        "beta-tunnel.example" -> "https://beta-tunnel.example/configuration_viewer/android/"
                        else -> {
                            // For unknown hosts, fall back to the default server
                            "https://api.example/configuration_viewer/android/"
                        }
                    }
                } else {
                    // Final fallback
                    "https://api.example/configuration_viewer/android/"
                }
            }
        }
    }

    /**
     * Build the configuration URL from the URI.
     * Handles both query parameter and identifier-based configuration.
     */
    fun buildConfigUrl(uri: Uri): String? {
        // Check for direct config URL in query parameter
        val embeddedConfig = uri.getQueryParameter("configUrl")
        if (!embeddedConfig.isNullOrBlank()) {
            Log.d("DeepLinkHandler", "Using direct config URL from query parameter: $embeddedConfig")
            return embeddedConfig
        }

        // Extract identifier from host/path
        val identifier = extractIdentifier(uri)
        if (identifier == null) {
            Log.w("DeepLinkHandler", "⚠️ Failed to extract identifier from URI: $uri")
            return null
        }
        Log.d("DeepLinkHandler", "Extracted identifier: $identifier")

        // Resolve configuration server base URL
        val resolvedBase = resolveConfigurationServerBaseURL(uri)
        Log.d("DeepLinkHandler", "🔧 Using configurationServerBaseURL: $resolvedBase")
        
        if (resolvedBase.isBlank()) {
            Log.w("DeepLinkHandler", "⚠️ Resolved base URL is blank")
            return null
        }

        val baseWithSlash = if (resolvedBase.endsWith("/")) resolvedBase else "$resolvedBase/"
        val encoded = Uri.encode(identifier)
        val finalUrl = "$baseWithSlash$encoded"
        Log.d("DeepLinkHandler", "📥 Resolved config URL: $finalUrl")
        return finalUrl
    }

    /**
     * Extract the identifier from the URI.
     * For universal links: uses the last path segment
     * For custom schemes: uses the host
     */
    private fun extractIdentifier(uri: Uri): String? {
        val scheme = uri.scheme?.lowercase() ?: ""
        
        // For universal links (https/http), extract last path segment
        if (scheme == "https" || scheme == "http") {
            val lastSegment = uri.pathSegments.lastOrNull()?.trim()?.takeIf { it.isNotBlank() }
            Log.d("DeepLinkHandler", "Universal link - path segments: ${uri.pathSegments}, identifier: $lastSegment")
            return lastSegment
        }
        
        // For custom schemes, use the host
        if (scheme in SUPPORTED_CUSTOM_SCHEMES) {
            val identifier = (uri.host ?: "").trim()
            Log.d("DeepLinkHandler", "Custom scheme - host: $identifier, identifier: ${identifier.takeIf { it.isNotBlank() }}")
            return identifier.takeIf { it.isNotBlank() }
        }

        // Fallback: try host + path
        val host = uri.host ?: ""
        val path = uri.path ?: ""
        val rawIdentifier = host + path
        val queryString = uri.encodedQuery?.let { "?$it" } ?: ""
        val identifier = (rawIdentifier.trim('/') + queryString).takeIf { it.isNotBlank() }
        Log.d("DeepLinkHandler", "Fallback - host: $host, path: $path, identifier: $identifier")
        return identifier
    }
}
