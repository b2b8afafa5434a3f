/*
 * Hosts the Compose UI and turns incoming link intents into configuration URLs. The
 * ConfigViewModel is created inside setContent and kept in a field, so onResume can ask it to
 * check for updates; while that field is still null the check is skipped. Both the launch intent
 * and later intents go through handleIntent. It drops intents with no data, an unsupported scheme
 * or a blank built URL. Otherwise it sends a "configuration_loaded" event carrying the URL, then
 * hands the URL to DeepLinkDispatcher.
 */
package ai.meldavex.app.maker.viewer

import ai.meldavex.Grow
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    private var configViewModel: ConfigViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val vm: ConfigViewModel = viewModel()
            configViewModel = vm
            ConfigViewerApp(vm)
        }
        // Covers the launch intent. Intents that arrive later go through onNewIntent; a recreated
        // activity has handled its launch intent already.
        if (savedInstanceState == null) handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Check for configuration updates when returning to foreground
        configViewModel?.checkForConfigurationUpdates()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Grow.Device sees every new intent first, even ones handleIntent later rejects.
        Grow.Device.onNewIntent(intent)

        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        val data = intent.data

        Log.d("MainActivity", "📥 Handling intent with data: $data")

        if (data == null) {
            return
        }

        // The scheme is checked before buildConfigUrl runs, so only supported links are converted.
        if (!DeepLinkHandler.isSupportedScheme(data)) {
            Log.w("MainActivity", "⚠️ Unsupported link for configuration loading: $data")
            return
        }

        val configUrl = DeepLinkHandler.buildConfigUrl(data)
        Log.d("MainActivity", "📥 Resolved config URL: $configUrl")

        if (configUrl.isNullOrBlank()) {
            Log.w("MainActivity", "⚠️ Failed to build config URL from deep link: $data")
            return
        }

        // Track configuration loaded event
        val deepLinkEvent = Grow.Events.Custom.create("configuration_loaded")
            .put("config_url", configUrl)
        deepLinkEvent.send()

        // Dispatch happens only after the event is sent, and only for a non-blank URL.
        DeepLinkDispatcher.dispatch(configUrl)
    }
}
