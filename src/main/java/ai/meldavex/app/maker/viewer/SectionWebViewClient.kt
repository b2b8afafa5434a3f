package ai.meldavex.app.maker.viewer

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * WebView client that handles page loading and popup removal.
 *
 * @param context Context used to launch system apps and load the popup removal script
 * @param controller Controller for this WebView
 * @param isFirstSection Whether this is the first section
 * @param onFavicon Callback when favicon is found
 * @param onPageTitle Callback when page title is found
 */
class SectionWebViewClient internal constructor(
    private val context: Context,
    private val controller: SectionWebViewController,
    private val isFirstSection: Boolean,
    private val onFavicon: (String) -> Unit,
    private val onPageTitle: (String) -> Unit
) : WebViewClient() {
    
    /**
     * Handle custom URL schemes that cannot be loaded by WebView.
     * These are forwarded to the appropriate app on the device.
     */
    private fun handleSpecialScheme(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase() ?: ""
        
        // Schemes that should be sent to system apps
        val specialSchemes = setOf(
            "mailto",    // Email
            "tel",       // Phone calls
            "sms",       // Text messages
        )
        
        if (scheme in specialSchemes) {
            try {
                // Create intent to open the appropriate app
                val intent = Intent(Intent.ACTION_VIEW, uri)
                context.startActivity(intent)
                Log.d("WebViewClient", "📧 Launched system app for: $url")
                return true // We handled it
            } catch (e: Exception) {
                Log.e("WebViewClient", "❌ Failed to launch system app for: $url", e)
                return true
            }
        }
        
        // Return false to let WebView handle http/https and other standard schemes
        return false
    }
    
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false
        return handleSpecialScheme(url)
    }
    
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url == null) return false
        return handleSpecialScheme(url)
    }
    
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.d("WebViewClient", "📄 Page started: $url")
        controller.startLoading()
    }

    override fun onPageFinished(view: WebView, url: String) {
        Log.d("WebViewClient", "✅ Page finished: $url")
        controller.canGoBack = view.canGoBack()
        controller.currentUrl = url

        Log.d("WebViewClient", "🛑 Calling stopLoading() - isLoading before: ${controller.isLoading}")
        controller.stopLoading()
        Log.d("WebViewClient", "🛑 Called stopLoading() - isLoading after: ${controller.isLoading}")

        // Remove already-rendered popups immediately.
        val removePopupsScript = loadPopupRemovalScript(context)
        if (removePopupsScript.isNotEmpty()) {
            view.evaluateJavascript(removePopupsScript) {
                Log.d("WebViewClient", "🔧 Popup removal script executed")
            }
        }

        // Run the popup removal script once more after a short delay.
        CoroutineScope(Dispatchers.Main).launch {
            delay(500)
            val delayedScript = loadPopupRemovalScript(context)
            if (delayedScript.isNotEmpty()) {
                view.evaluateJavascript(delayedScript) {
                    Log.d("WebViewClient", "🔧 Popup removal script executed (delayed)")
                }
            }
        }

        // Only try to extract favicon and page title if this is the first section
        if (isFirstSection) {
            // Extract favicon via JS: the largest declared icon link wins
            val faviconScript = """
                (function() {
                  var links = Array.from(document.querySelectorAll('link[rel*="icon"]'));
                  if (!links.length) { return null; }
                  function sizeOf(link) {
                    var sizes = link.getAttribute('sizes');
                    if (!sizes) { return 0; }
                    var parts = sizes.toLowerCase().split('x');
                    var n = parseInt(parts[0]) || 0;
                    return n;
                  }
                  links.sort(function(a, b) { return sizeOf(b) - sizeOf(a); });
                  return links[0].href;
                })();
            """.trimIndent()

            view.evaluateJavascript(faviconScript) { iconUrl ->
                val cleanIconUrl = iconUrl?.trim('"')
                if (!cleanIconUrl.isNullOrBlank()) {
                  onFavicon(cleanIconUrl)
                }
            }

            // Extract page title via JS
            view.evaluateJavascript("document.title") { pageTitle ->
                val cleanPageTitle = pageTitle?.trim('"')
                if (!cleanPageTitle.isNullOrBlank()) {
                    onPageTitle(cleanPageTitle)
                }
            }
        }
    }
    
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        if (request?.isForMainFrame == true) {
            Log.e("WebViewClient", "❌ Page error: ${error?.description}")
            controller.stopLoading()
        }
    }
    
    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, errorResponse)
        if (request?.isForMainFrame == true) {
            Log.e("WebViewClient", "❌ HTTP error: ${errorResponse?.statusCode}")
            controller.stopLoading()
        }
    }
}
