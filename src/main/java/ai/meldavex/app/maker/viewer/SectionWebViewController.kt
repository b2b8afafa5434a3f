/*
 * Tracks one section WebView's navigation and loader state. currentUrl, canGoBack and isLoading
 * are Compose state, so the UI recomposes when they change. The loader shows only until the first
 * load completes. Once stopLoading or the 8-second timeout sets hasCompletedInitialLoad,
 * startLoading is ignored, and only resetForNewUrl with a different URL clears that flag again.
 * Each start cancels the previous timeout first, so at most one timeout job is pending.
 */
package ai.meldavex.app.maker.viewer

import android.util.Log
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SectionWebViewController(
    val rootUrl: String
) {
    /**
     * While this is null, goBack does nothing.
     */
    var webView: WebView? = null
    var currentUrl by mutableStateOf<String?>(null)
    var canGoBack by mutableStateOf(false)
    var isLoading by mutableStateOf(false)

    private var lastTapTime = 0L
    private val doubleTapThreshold = 500L // 500ms

    // Add loading timeout to prevent infinite loading
    private var loadingTimeoutJob: Job? = null
    /**
     * The timeout coroutine runs on the main dispatcher, so its writes to the Compose state happen
     * on the main thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + Job())

    // Track the target URL for this section to detect new navigation attempts
    var targetUrl: String? = null

    // Track if we've completed the initial load for this section
    private var hasCompletedInitialLoad = false

    fun goBack() {
        webView?.goBack()
    }

    fun cleanup() {
        // Clean up any pending jobs
        cancelLoadingTimeout()
        webView = null
    }

    fun checkDoubleTap(): Boolean {
        val currentTime = System.currentTimeMillis()
        // Example: taps at 1000 ms and 1400 ms give 400 < 500, a double tap. lastTapTime updates
        // on every call, so a third tap at 1800 ms also counts.
        val isDoubleTap = currentTime - lastTapTime < doubleTapThreshold
        lastTapTime = currentTime

        Log.d("SectionWebViewController", "🔘 Tap detected - isDoubleTap: $isDoubleTap")
        return isDoubleTap
    }

    fun isAlreadyAtUrl(targetUrl: String): Boolean {
        val currentUrl = currentUrl ?: return false

        // The target itself, or a page below it, counts as already there
        val alreadyThere = currentUrl.startsWith(targetUrl)
        Log.d("SectionWebViewController", "🔍 URL check - current: $currentUrl, target: $targetUrl, alreadyThere: $alreadyThere")
        return alreadyThere
    }

    fun startLoading() {
        if (!hasCompletedInitialLoad) {
            Log.d("SectionWebViewController", "🔄 Starting loading (hasCompletedInitialLoad: $hasCompletedInitialLoad)")
            isLoading = true
            startLoadingTimeout()
        } else {
            Log.d("SectionWebViewController", "⏭️ Skipping loader (already completed initial load)")
        }
    }

    fun stopLoading() {
        Log.d("SectionWebViewController", "✅ Stopping loading")
        isLoading = false
        // Setting the flag here makes later startLoading calls skip the loader until
        // resetForNewUrl gets a different URL.
        hasCompletedInitialLoad = true
        cancelLoadingTimeout()
    }

    fun resetForNewUrl(newUrl: String) {
        // Repeating the same URL leaves the loader and timeout state untouched.
        if (targetUrl != newUrl) {
            Log.d("SectionWebViewController", "🔄 Resetting for new URL: $targetUrl -> $newUrl")
            targetUrl = newUrl
            hasCompletedInitialLoad = false
            isLoading = true
            startLoadingTimeout()
        } else {
            Log.d("SectionWebViewController", "⏭️ Skipping reset - same URL: $newUrl")
        }
    }

    private fun startLoadingTimeout() {
        // Cancel any existing timeout
        cancelLoadingTimeout()

        // Start a new timeout (8 seconds)
        loadingTimeoutJob = coroutineScope.launch {
            delay(8000)
            // If stopLoading already ran, the job has been cancelled; this check also covers a
            // load that finished by another path.
            if (isLoading) {
                Log.w("SectionWebViewController", "⏱️ Loading timeout reached, hiding loader")
                isLoading = false
                hasCompletedInitialLoad = true // Mark as completed even if it timed out
            }
        }
    }

    private fun cancelLoadingTimeout() {
        loadingTimeoutJob?.cancel()
        loadingTimeoutJob = null
    }
}
