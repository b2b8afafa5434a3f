/*
 * Sends HTTP requests over HttpURLConnection with signed headers, retrying failed attempts with a
 * doubling delay. send checks the request, then on each attempt opens a fresh connection, adds
 * headers from getHeader stamped with the current time, writes any POST body and reads the result.
 * A 4xx or 2xx answer ends the loop at once: PROTOCOL requests return the body text, and DOWNLOAD
 * requests for campaign assets stream into a zip file under a cache folder. Exceptions and other
 * codes lead to a sleep and another attempt, unless the network monitor reports no connection. The
 * QA flag is shared state, guarded by the instance lock in both getHeader and setIsQaDevice.
 */
package ai.meldavex.network

import ai.meldavex.util.Logger
import ai.meldavex.util.NetworkStateMonitor
import ai.meldavex.util.Unzipper
import ai.meldavex.util.hmac
import ai.meldavex.util.sha256

import android.content.Context
import android.os.SystemClock

import java.io.BufferedReader
import java.io.File
import java.net.HttpURLConnection
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Date

/**
 * Wrapper class to HttpUrlConnection, it allows sending various HTTP requests to the backend servers
 *
 * @param retryDelay time delay in milliseconds between two requests in case first request fails
 * @param maxAttempts number of attempts in case request fails
 * @param requestTimeOut timeout for connection requests in milliseconds
 * @param logger instance of Logger for logging purposes
 * @param isQaDevice the current state of qaDevice flag
 * @param deviceId the unique identifier for the device
 * @param apiKey the unique identifier of the app for the sdk
 * @param sdkVersion the version of the android sdk
 * @param appVersion the version of the android app
 */
open class RequestSender(
    private val retryDelay: Long = 5000,
    private val maxAttempts: Int = 5,
    private val requestTimeOut: Int = 30000,
    var logger: Logger? = null,
    private var isQaDevice: Boolean = false,
    private val deviceId: String = "",
    private val apiKey: String = "",
    private val sdkVersion: String = "",
    private val appVersion: String = "",
    private val packageName: String = "",
    private val context: Context? = null,
    var networkStateMonitor: NetworkStateMonitor? = null,
) {
    companion object {
        /**
         * Name of the subfolder of the external cache directory that holds downloaded asset zips.
         */
        private const val DOWNLOADS_DIRECTORY_NAME = "grow_downloads"
    }

    /**
     * Resolved again on every access, and the folder is created if absent; with no context the
     * parent is null, so java.io.File treats the name as a relative path.
     */
    private val downloadsDirectory: File
        get() {
            val file = File(context?.externalCacheDir, DOWNLOADS_DIRECTORY_NAME)
            if (!file.exists()) {
                file.mkdirs()
            }
            return file
        }

    /**
     * Builds the headers for one attempt; the Authorization value is the comma-joined identity
     * fields followed by their hmac, so changing any field or their order changes what is signed.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun getHeader(date: Date): Map<String, String> {
        // Keeps the first 10 characters of the sha256 string of "<packageName>::android" and
        // prefixes them with APP_, giving APP_ plus ten hash characters.
        val appId = "APP_" + "$packageName::android".sha256().subSequence(0, 10)

        // Field order is appId, deviceId, apiKey, sdkVersion, appVersion, then the date as epoch
        // milliseconds; empty defaults still leave their commas in place.
        val base = StringBuilder()
            .append("$appId,")
            .append("$deviceId,")
            .append("$apiKey,")
            .append("${sdkVersion},")
            .append("${appVersion},")
            .append("${date.time}")
            .toString()

        val hmac = base.hmac

        val authString = "$base,$hmac"

        val headers = mutableMapOf(
            "Content-Type" to "application/json",
            "Authorization" to "FA $authString"
        )
        // Reads isQaDevice under the same monitor that the @Synchronized setIsQaDevice takes, so
        // an update from another thread is seen consistently.
        synchronized(this) {
            if (isQaDevice) headers["Is-Qa-Device"] = "1"
        }
        return headers
    }

    @Synchronized
    fun setIsQaDevice(value: Boolean) {
        isQaDevice = value
    }

    /**
     * Send a request to the server
     *
     * @param request the request to be sent to the server
     * @return the details of the response from the server
     */
    open fun send(request: Request): Response? {
        // Holds the latest outcome across attempts; this is what comes back when retries run out
        // or the network drops.
        var response: Response? = null
        val url = request.url
        logger?.let {
            var requestLog = "Request ${request.method} $url"
            if (request.body != null) {
                requestLog += "\n${request.body}"
            }
            it.d(requestLog)
        }
        // An invalid request is logged and returns null without any attempt.
        if (!request.isValid()) {
            logger?.e("Request is invalid and will not be sent to server")
            return null
        }
        // With the defaults the waits are 5, 10, 20 and 40 seconds between the five attempts, and
        // no wait follows the last one.
        var currentDelay = retryDelay
        for (attempt in 1..maxAttempts) {
            var connection: HttpURLConnection? = null
            try {
                logger?.d("Request ${request.method} ${request.path} - attempt n°$attempt")
                // Each attempt gets a new connection, released in finally whatever the outcome.
                connection = request.url.openConnection() as HttpURLConnection
                connection.connectTimeout = requestTimeOut
                connection.requestMethod = request.method.name
                // Headers are rebuilt on every attempt, so the signed timestamp belongs to this
                // attempt and not the first one.
                getHeader(Date()).forEach { (key, value) ->
                    connection.setRequestProperty(key, value)
                }
                // Only POST carries a body, and doOutput must be set before HttpURLConnection
                // hands out the output stream.
                if (request.method == Request.Method.POST && request.body != null) {
                    connection.doOutput = true
                    connection.outputStream.use {
                        it.write(request.body.toString().toByteArray())
                    }
                }
                connection.connect()
                val responseMessage =
                    if (!connection.responseMessage.isNullOrEmpty()) " - ${connection.responseMessage}" else ""
                logger?.d("Request ${request.method} ${request.path} - Response code ${connection.responseCode}$responseMessage")
                // Client errors are final: there is no retry, and the response has no content.
                if (connection.responseCode in 400..499) {
                    response = Response(connection.responseCode, null)
                    return response
                }
                if (connection.responseCode in 200..299) {
                    when (request.type) {
                        Request.Type.PROTOCOL -> {
                            // Only a 200 has its body read; another 2xx, such as 204, returns a
                            // null string.
                            val content =
                                if (connection.responseCode == 200) connection.inputStream.bufferedReader()
                                    .use(
                                        BufferedReader::readText
                                    ) else null
                            if (connection.responseCode == 200) {
                                logger?.d("Request ${request.method} ${request.path} - Response content $content")
                            }
                            response = Response(connection.responseCode, content)
                            return response
                        }
                        Request.Type.DOWNLOAD -> {
                            // A DOWNLOAD request of any other class returns whatever response
                            // earlier attempts left, which is null on the first attempt.
                            if (request is CampaignAssetsRequest) {
                                val assetsFile = File(
                                    downloadsDirectory,
                                    Unzipper.getSafeFileName(request.messageId) + ".zip"
                                )
                                try {
                                    // When createNewFile returns false the file already exists, so
                                    // no bytes are fetched and that file is returned as if just
                                    // downloaded.
                                    if (!assetsFile.createNewFile()) {
                                        logger?.d("Assets for ${request.messageId} already downloaded")
                                    } else {
                                        logger?.d("Downloading assets for ${request.messageId}...")
                                        // Used only for the size log line.
                                        var totalBytes = 0
                                        connection.inputStream.use { input ->
                                            assetsFile.outputStream().use { out ->
                                                val buffer = ByteArray(4096)

                                                while (true) {
                                                    val bytes = input.read(buffer)

                                                    if (bytes == -1) {
                                                        break
                                                    }

                                                    totalBytes += bytes

                                                    out.write(buffer, 0, bytes)
                                                }
                                            }
                                        }
                                        logger?.d("Assets file size for ${request.messageId} is ${totalBytes}B")
                                    }
                                } catch (throwable: Throwable) {
                                    logger?.e("Unable to download assets for ${request.messageId}, $throwable")
                                    // A partial file would count as downloaded: it goes, and the
                                    // attempt fails.
                                    assetsFile.delete()
                                    // Rethrowing hands the error to the outer catch, which logs it
                                    // and moves on to the next attempt.
                                    throw throwable
                                }
                                response = Response(connection.responseCode, null, assetsFile)
                                return response
                            }
                            return response
                        }
                    }
                }
                // Codes outside 200..499, such as 3xx or 5xx, are kept and fall through to the
                // retry path.
                response = Response(connection.responseCode, null)
            } catch (throwable: Throwable) {
                // Any exception, including one from getHeader or from I/O, is logged and counts as
                // a failed attempt.
                logger?.e("Request ${request.method} ${request.path} failed", throwable)
            } finally {
                connection?.disconnect()
            }
            if (attempt < maxAttempts) {
                logger?.d(
                    "Request ${request.method} ${request.path} - Will retry in ${
                        currentDelay.toDouble() / 1000
                    } seconds"
                )
                SystemClock.sleep(currentDelay)
                // Doubles after each wait, for example 5000 ms becomes 10000 ms.
                currentDelay *= 2
            }
            // Checked after the sleep; if the monitor reports no connection, the loop stops and
            // returns the last response, which may be null.
            networkStateMonitor?.let {
                if (!it.isConnected()) {
                    logger?.d("Request ${request.method} ${request.path} - Canceled")
                    return response
                }
            }
        }
        // Reached when every attempt has failed, and carries the last stored code or null.
        return response
    }
}
