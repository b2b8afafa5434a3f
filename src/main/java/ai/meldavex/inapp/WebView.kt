/*
 * Hosts in-app web content in a WebView subclass. The constructor turns on JavaScript and
 * registers three bridge objects under the names Campaign, Privacy and Device. When each page
 * starts and again when it finishes, a script gathers whichever of those globals exist into a
 * single Grow object, together with the current safe-area insets. When the page finishes, CSS from
 * a raw resource is also injected. Console output goes to the optional logger, and GET requests
 * for certain font file names are answered from bundled raw resources. The four inset fields are
 * the only state shared between the window-insets listener and the script builder.
 */
package ai.meldavex.inapp

import ai.meldavex.grow.R
import ai.meldavex.util.Logger

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient

import java.io.InputStreamReader

class WebView(
    context: Context,
    deviceJavascriptInterface: DeviceJavascriptInterface,
    campaignJavascriptInterface: GrowJavascriptInterface,
    privacyJavascriptInterface: PrivacyJavascriptInterface,
    private val logger: Logger? = null
) : android.webkit.WebView(context) {

    /**
     * These are the cutout safe-area insets in pixels. They stay 0 below API 28 or when there is
     * no cutout, and they keep their previous values when later insets report no cutout.
     */
    private var safeAreaTop: Int = 0
    private var safeAreaBottom: Int = 0
    private var safeAreaLeft: Int = 0
    private var safeAreaRight: Int = 0

    init {
        this.setGrowWebViewProperties(deviceJavascriptInterface, campaignJavascriptInterface, privacyJavascriptInterface)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Setting a listener replaces the default inset handling, so the listener calls
            // onApplyWindowInsets to keep the view's own processing and return its result.
            setOnApplyWindowInsetsListener { _, insets ->
                if (insets.displayCutout != null) {
                    this.safeAreaTop = insets.displayCutout!!.safeInsetTop
                    this.safeAreaBottom = insets.displayCutout!!.safeInsetBottom
                    this.safeAreaLeft = insets.displayCutout!!.safeInsetLeft
                    this.safeAreaRight = insets.displayCutout!!.safeInsetRight
                }
                onApplyWindowInsets(insets)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun injectFontsCSS(webView: android.webkit.WebView) {
        // The resource is read in full as UTF-8 on every call, with no caching.
        val stream = context.resources.openRawResource(R.raw.fonts)
        // The text is placed verbatim between single quotes in the script, so it must contain no
        // unescaped single quotes or line breaks for the script to run.
        val styleVal = InputStreamReader(stream, Charsets.UTF_8).buffered().use { it.readText() }
        // A javascript: URL runs the snippet in the page that is currently loaded instead of
        // navigating away.
        webView.loadUrl(
            ("javascript:(function() { \n" +
                "        var node = document.createElement('style');\n" +
                "        node.type = 'text/css';\n" +
                "        node.innerHTML = '${styleVal}';\n" +
                "        document.head.appendChild(node);\n" +
                "        })()").trimIndent()
        )
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadScriptVariable() {
        // Grow is reset to an empty object on each run, so any keys that page scripts added to it
        // are discarded.
        var scriptVariable = "Grow = {};"

        // Each typeof guard copies a bridge only if it is registered, so a missing name leaves
        // that key absent instead of throwing a ReferenceError.
        scriptVariable += "if(typeof(Device) !== 'undefined') {"
        scriptVariable += "  Grow.Device = Device;"
        scriptVariable += "};"

        scriptVariable += "if(typeof(Privacy) !== 'undefined') {"
        scriptVariable += "  Grow.Privacy = Privacy;"
        scriptVariable += "};"

        scriptVariable += "if(typeof(Campaign) !== 'undefined') {"
        scriptVariable += "  Grow.Campaign = Campaign;"
        scriptVariable += "};"

        // Inset values are read at the moment the script is built. For example, a 96-pixel top
        // cutout produces top : 96.
        scriptVariable += "Grow.View = {"
        scriptVariable += "    safeAreaInsets: {"
        scriptVariable += "       top : $safeAreaTop,"
        scriptVariable += "        bottom : $safeAreaBottom,"
        scriptVariable += "        left : $safeAreaLeft,"
        scriptVariable += "        right :$safeAreaRight,"
        scriptVariable += "    }"
        scriptVariable += "};"

        // The null callback means the script's result is ignored.
        this.evaluateJavascript(scriptVariable, null)
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Suppress("SENSELESS_COMPARISON")
    private fun setGrowWebViewProperties(
        deviceJavascriptInterface: DeviceJavascriptInterface,
        campaignJavascriptInterface: GrowJavascriptInterface,
        privacyJavascriptInterface: PrivacyJavascriptInterface,
    ) {
        this.settings.javaScriptEnabled = true
        this.settings.loadWithOverviewMode = true
        this.settings.useWideViewPort = true
        this.settings.allowFileAccess = true
        this.settings.setSupportMultipleWindows(true)
        this.settings.mediaPlaybackRequiresUserGesture = false

        // These names must match the typeof checks in loadScriptVariable, or the matching key
        // under Grow stays unset.
        this.addJavascriptInterface(campaignJavascriptInterface, "Campaign")
        this.addJavascriptInterface(privacyJavascriptInterface, "Privacy")
        this.addJavascriptInterface(deviceJavascriptInterface, "Device")

        this.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                // Returning false without a logger leaves the message to the WebView's default
                // handling, while returning true marks it as handled.
                val logger = logger ?: return false
                val message = "(${consoleMessage.sourceId()}:${consoleMessage.lineNumber()}) ${consoleMessage.message()}"
                when (consoleMessage.messageLevel()) {
                    // A null level is logged at debug level, the same as DEBUG.
                    ConsoleMessage.MessageLevel.DEBUG, null -> logger.d(message)
                    ConsoleMessage.MessageLevel.WARNING -> logger.w(message)
                    ConsoleMessage.MessageLevel.ERROR -> logger.e(message, null)
                    ConsoleMessage.MessageLevel.LOG, ConsoleMessage.MessageLevel.TIP -> logger.i(message)
                }
                return true
            }
        }

        this.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: android.webkit.WebView, url: String) {
                super.onPageFinished(view, url)
                // The script runs again after loading, so the finished document gets Grow along
                // with the insets as they are at that point.
                loadScriptVariable()
                injectFontsCSS(view)
            }

            override fun onPageStarted(view: android.webkit.WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                loadScriptVariable()
            }

            // Serves bundled fonts in place of the requested font files.
            override fun shouldInterceptRequest(view: android.webkit.WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // Requests that are null or not GET go to the default handler, which loads them
                // normally.
                if (request === null || request.method != "GET") {
                    return super.shouldInterceptRequest(view, request)
                }

                // Only the last path segment is compared, so a matching file name is served from
                // the raw resource whatever its host or directory. Every match is returned as
                // font/ttf with a null encoding.
                return when (request.url.lastPathSegment) {
                    "Helvetica.ttf" -> WebResourceResponse(
                        "font/ttf",
                        null,
                        resources.openRawResource(R.raw.inter_regular)
                    )

                    "Avantgarde-Regular.otf" -> WebResourceResponse(
                        "font/ttf",
                        null,
                        resources.openRawResource(R.raw.opensans_regular)
                    )

                    "ProximaNovaAlt-Regular.otf" -> WebResourceResponse(
                        "font/ttf",
                        null,
                        resources.openRawResource(R.raw.mulish_regular)
                    )

                    "AvenirLTStd-Book.otf" -> WebResourceResponse(
                        "font/ttf",
                        null,
                        resources.openRawResource(R.raw.nunito_regular)
                    )

                    else -> super.shouldInterceptRequest(view, request)
                }
            }
        }
    }
}
