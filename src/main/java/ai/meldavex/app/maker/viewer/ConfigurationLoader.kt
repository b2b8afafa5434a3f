/*
 * Fetches a configuration document with HTTP GET on the IO dispatcher and passes the body and
 * source URL to ConfigurationParser. The two public entry points differ only in whether caching is
 * turned off. Non-200 responses and blank bodies throw IllegalStateException. The connection is
 * disconnected on every path once the response is read.
 */
package ai.meldavex.app.maker.viewer

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConfigurationLoader {

    /**
     * Load configuration from a URL with standard HTTP caching.
     */
    suspend fun load(url: String): ParsedConfiguration = loadInternal(url, noCache = false)

    /**
     * Load configuration from a URL bypassing HTTP cache.
     */
    suspend fun loadWithNoCache(url: String): ParsedConfiguration = loadInternal(url, noCache = true)

    private suspend fun loadInternal(url: String, noCache: Boolean): ParsedConfiguration {
        return withContext(Dispatchers.IO) {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Connecting and reading each time out after 15 seconds.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000

            if (noCache) {
                connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
                connection.setRequestProperty("Pragma", "no-cache")
                connection.useCaches = false
            }

            try {
                val responseCode = connection.responseCode
                // Only 200 is accepted, so responses such as 204 or 304 also throw.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw IllegalStateException("HTTP $responseCode from configuration URL")
                }

                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val body = reader.use { it.readText() }

                // A body of only whitespace counts as empty.
                if (body.isBlank()) {
                    throw IllegalStateException("Empty configuration response")
                }

                ConfigurationParser.parse(body, url)
            } finally {
                connection.disconnect()
            }
        }
    }
}
