/*
 * Holds the viewer's screen state and keeps the active configuration current. On launch it shows
 * the stored configuration at once and then fetches a fresh copy from its confFileUrl. It also
 * fetches a configuration from a URL the user enters, and can poll on a timer. Each fetch compares
 * content hashes and icon lists, downloads changed icons, writes the result to ConfigurationStore
 * and republishes uiState. Every timer loop goes through pollingJob, and startPollingIfNeeded
 * cancels any running loop before it launches a new one, so at most one loop runs.
 */
package ai.meldavex.app.maker.viewer

import ai.meldavex.Grow
import ai.meldavex.app.maker.viewer.cache.IconCacheManager
import ai.meldavex.app.maker.viewer.firebase.FirebaseHelper
import android.app.Application
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared by the UI; all network and store work runs in viewModelScope, so it ends when the view
 * model is cleared.
 */
class ConfigViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "ConfigViewModel"
        /**
         * The start log divides this by 1000, so it prints a 30s interval.
         */
        private const val POLLING_INTERVAL_MS = 30_000L // 30 seconds
    }

    private val loader = ConfigurationLoader()
    private val store = ConfigurationStore(application)
    private val iconCacheManager = IconCacheManager.getInstance(application)

    // Private mutable state
    private val _uiState = MutableStateFlow<UiState>(UiState.LoadingInitial)
    /**
     * Reloaded from the store after every write to it, so it matches what the store lists.
     */
    private val _knownConfigurations = MutableStateFlow<List<StoredConfigInfo>>(emptyList())
    private val _selectedTabIndex = MutableStateFlow(0)
    /**
     * Set only once per session by updateFaviconIfNeeded, and cleared only by resetApp.
     */
    private val _faviconUrl = MutableStateFlow<String?>(null)
    private val _pageTitle = MutableStateFlow<String?>(null)
    /**
     * Text of the URL being entered or loaded; restored from the store's last known URL on launch.
     */
    private val _pendingUrl = MutableStateFlow("")
    private val _showDefaultAppScreen = MutableStateFlow(false)

    // Public read-only exposure
    val uiState: StateFlow<UiState> = _uiState
    val knownConfigurations: StateFlow<List<StoredConfigInfo>> = _knownConfigurations
    val selectedTabIndex: StateFlow<Int> = _selectedTabIndex
    val faviconUrl: StateFlow<String?> = _faviconUrl
    val pageTitle: StateFlow<String?> = _pageTitle
    val pendingUrl: StateFlow<String> = _pendingUrl.asStateFlow()
    val showDefaultAppScreen: StateFlow<Boolean> = _showDefaultAppScreen

    // Polling job
    private var pollingJob: Job? = null

    /**
     * Registers with the dispatcher before the first load starts.
     */
    init {
        DeepLinkDispatcher.register(this)
        loadInitialConfiguration()
    }

    /**
     * The stored configuration becomes Ready straight away, before any network call. If nothing is
     * stored, the state is NeedsConfiguration and no polling or update check starts.
     */
    fun loadInitialConfiguration() {
        viewModelScope.launch {
            _knownConfigurations.value = store.listKnownConfigurations()

            val current = store.getCurrentConfiguration()
            if (current != null) {
                Log.d(TAG, "\uD83D\uDCF1 App launched - Current config version: ${current.configuration.configVersion}")
                Log.d(TAG, "\uD83D\uDCF1 Config URL: ${current.configuration.confFileUrl}")

                _selectedTabIndex.value = current.defaultTabIndex
                _pendingUrl.value = store.lastKnownUrl().orEmpty()
                _uiState.value = UiState.Ready(current.configuration)

                // Start polling if enabled
                startPollingIfNeeded(current.configuration)

                // Runs after Ready is set, so the UI shows the cached configuration while the
                // network check is pending; this coroutine suspends here until the check ends.
                checkForUpdatesAndMissingIcons(current)
            } else {
                Log.d(TAG, "\uD83D\uDCF1 No stored configuration found")
                _uiState.value = UiState.NeedsConfiguration
            }
        }
    }

    /**
     * Does nothing when no configuration is stored, so it cannot move the screen away from
     * NeedsConfiguration.
     */
    fun checkForConfigurationUpdates() {
        viewModelScope.launch {
            val current = store.getCurrentConfiguration() ?: return@launch
            Log.d(TAG, "\uD83D\uDCF1 App returned to foreground - checking for config updates")
            checkForUpdatesAndMissingIcons(current)
        }
    }

    fun setPendingUrl(url: String) {
        _pendingUrl.value = url
    }

    fun loadConfiguration(url: String) {
        // Blank input is ignored with no state change.
        if (url.isBlank()) return
        // Set before loading, so the field keeps the URL if the load fails.
        _pendingUrl.value = url
        viewModelScope.launch {
            _uiState.value = UiState.LoadingInitial
            try {
                val parsed = loader.load(url)

                // Download icons from configuration
                val iconsToDownload = parsed.configuration.iconsToDownload
                // An icon failure is caught here, so the configuration is still stored and shown
                // without those icons.
                if (iconsToDownload != null && iconsToDownload.isNotEmpty()) {
                    try {
                        iconCacheManager.downloadAndCacheIcons(iconsToDownload)
                    } catch (e: Exception) {
                        // Icon download failures are only logged
                        Log.e(TAG, "\u26A0\uFE0F Failed to download some icons: ${e.message}")
                    }
                }

                // The store is written before the UI state changes, so the known list read on the
                // next line already includes this URL.
                store.setCurrentConfiguration(parsed, url)
                _knownConfigurations.value = store.listKnownConfigurations()
                _selectedTabIndex.value = parsed.defaultTabIndex
                _uiState.value = UiState.Ready(parsed.configuration)
                FirebaseHelper.logConfigurationLoaded(parsed.configuration.configVersion, url)

                // Start polling if enabled
                startPollingIfNeeded(parsed.configuration)
            } catch (exception: Exception) {
                // Any failure in loading or storing ends here; a null message becomes "Unknown
                // error".
                _uiState.value = UiState.Error("Failed to load configuration: ${exception.message ?: "Unknown error"}")
            }
        }
    }

    /**
     * Stops the poll loop before the store is cleared. knownConfigurations and
     * showDefaultAppScreen keep their values.
     */
    fun resetApp() {
        viewModelScope.launch {
            pollingJob?.cancel()
            store.clear()
            _faviconUrl.value = null
            _pageTitle.value = null
            _selectedTabIndex.value = 0
            _pendingUrl.value = ""
            _uiState.value = UiState.NeedsConfiguration
        }
    }

    fun clearIconCache() {
        iconCacheManager.clearCache()
        FirebaseHelper.logCacheClear("icons")
        Log.d(TAG, "\uD83D\uDDD1\uFE0F Icon cache cleared by user")
    }

    /**
     * From API 33 (TIRAMISU) the answer comes through the Grow callback. On older versions
     * onResult(true) is called at once, on the calling thread.
     */
    fun requestNotificationPermission(onResult: (Boolean) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Grow.Device.requestNotificationAuthorization { granted ->
                Log.d(TAG, "\uD83D\uDCF1 Notification permission ${if (granted) "granted" else "denied"}")
                FirebaseHelper.logEvent("notification_permission_request", mapOf("granted" to granted))
                onResult(granted)
            }
        } else {
            Log.d(TAG, "\uD83D\uDCF1 Notification permission not needed for Android < 13")
            onResult(true)
        }
    }

    /**
     * Failures here are only logged, so the screen keeps showing the configuration it had.
     */
    private suspend fun checkForUpdatesAndMissingIcons(current: ParsedConfiguration) {
        val confFileUrl = current.configuration.confFileUrl
        if (confFileUrl.isBlank()) {
            Log.w(TAG, "\u26A0\uFE0F confFileUrl is empty, cannot check for updates")
            return
        }

        try {
            Log.d(TAG, "\uD83D\uDD04 Checking for configuration updates on launch from: $confFileUrl")
            val latest = loader.loadWithNoCache(confFileUrl)
            val latestConfig = latest.configuration

            Log.d(TAG, "\uD83D\uDCE1 Server response received")
            Log.d(TAG, "\uD83D\uDCCB Server config version: ${latestConfig.configVersion}")
            Log.d(TAG, "\uD83D\uDCCB Current config version: ${current.configuration.configVersion}")

            // Compare entire configuration using hash
            val currentHash = current.configuration.contentHash()
            val latestHash = latestConfig.contentHash()
            // Any content difference counts as a change, whatever configVersion says.
            val configChanged = currentHash != latestHash

            // Check for icon updates (icons not in cache OR URL changed)
            val iconsToUpdate = getIconsToDownload(
                latestConfig.iconsToDownload,
                current.configuration.iconsToDownload
            )
            val hasIconUpdates = iconsToUpdate.isNotEmpty()

            if (configChanged) {
                Log.d(TAG, "\uD83D\uDD04 Configuration content has changed (hash: $currentHash -> $latestHash)")
                Log.d(TAG, "   This may include changes to tab titles, URLs, styles, or other settings")
            }

            if (hasIconUpdates) {
                Log.d(TAG, "\uD83D\uDCE5 Found ${iconsToUpdate.size} icons to download/update...")
                // getIconsToDownload returns a cached icon only when its URL changed, so a cached
                // name here means the old image is dropped first.
                iconsToUpdate.forEach { icon ->
                    // Clear old icon if URL changed
                    if (iconCacheManager.hasIcon(icon.name)) {
                        Log.d(TAG, "\uD83D\uDD04 Icon '${icon.name}' URL changed, clearing old cache")
                        iconCacheManager.clearIcon(icon.name)
                    }
                }
                iconCacheManager.downloadAndCacheIcons(iconsToUpdate)
            }

            // The store is rewritten only when something differs, so an unchanged server copy
            // leaves the store untouched.
            if (configChanged || hasIconUpdates) {
                // Update configuration with latest version
                store.setCurrentConfiguration(latest, confFileUrl)
                _knownConfigurations.value = store.listKnownConfigurations()
                // This path resets the selected tab to the default; pollConfiguration does not.
                _selectedTabIndex.value = latest.defaultTabIndex
                _uiState.value = UiState.Ready(latestConfig)

                // Restart polling with the updated configuration
                startPollingIfNeeded(latestConfig)

                FirebaseHelper.logConfigurationUpdate(current.configuration.configVersion, latestConfig.configVersion)
                Log.d(TAG, "\u2705 Configuration updated successfully")
                if (configChanged) {
                    Log.d(TAG, "   - Configuration content changed")
                }
                if (hasIconUpdates) {
                    Log.d(TAG, "   - Icons updated")
                }
            } else {
                Log.d(TAG, "\u2713 Configuration is up to date (version: ${current.configuration.configVersion})")
                Log.d(TAG, "\u2713 No changes detected")
            }
        } catch (exception: Exception) {
            Log.e(TAG, "\u274C Failed to check for updates on launch: ${exception.message}", exception)
        }
    }

    /**
     * Picks icons from newIcons that need fetching. That is every icon not in the cache, plus
     * cached icons whose URL differs from the entry of the same name in oldIcons. Example: new
     * a(u2) and b(u3), old a(u1), both cached: a is returned because its URL changed, b is not
     * because it has no old entry. A null or empty newIcons returns an empty list at once.
     */
    private fun getIconsToDownload(
        newIcons: List<IconToDownload>?,
        oldIcons: List<IconToDownload>?
    ): List<IconToDownload> {
        if (newIcons.isNullOrEmpty()) {
            return emptyList()
        }

        Log.d(TAG, "\uD83D\uDD0D Comparing icon lists...")
        Log.d(TAG, "   New icons count: ${newIcons.size}")
        Log.d(TAG, "   Old icons count: ${oldIcons?.size ?: 0}")

        return newIcons.filter { newIcon ->
            Log.d(TAG, "   Checking icon: '${newIcon.name}'")
            Log.d(TAG, "     URL: ${newIcon.url}")

            // Icon needs download if not in cache
            if (!iconCacheManager.hasIcon(newIcon.name)) {
                Log.d(TAG, "     \u2713 Not cached, needs download")
                return@filter true
            }

            // Icon needs re-download if URL changed
            val oldIcon = oldIcons?.find { it.name == newIcon.name }
            if (oldIcon != null && oldIcon.url != newIcon.url) {
                Log.d(TAG, "     \u2713 URL changed!")
                Log.d(TAG, "       Old: ${oldIcon.url}")
                Log.d(TAG, "       New: ${newIcon.url}")
                return@filter true
            }

            Log.d(TAG, "     \u25CB Already cached with same URL")
            false
        }.also { result ->
            Log.d(TAG, "   Result: ${result.size} icons need downloading")
        }
    }

    /**
     * The cancel comes first, so a configuration with polling turned off also stops any loop that
     * is already running.
     */
    private fun startPollingIfNeeded(configuration: Configuration) {
        // Cancel existing polling job
        pollingJob?.cancel()

        if (!configuration.autoConfPolling) {
            Log.d(TAG, "Polling disabled in configuration")
            return
        }

        if (configuration.confFileUrl.isBlank()) {
            Log.w(TAG, "Cannot start polling: confFileUrl is empty")
            return
        }

        Log.d(TAG, "\uD83D\uDD01 Starting configuration polling (${POLLING_INTERVAL_MS / 1000}s interval)")

        // Each loop waits the full interval before its first fetch, so the first poll comes 30
        // seconds after start.
        pollingJob = viewModelScope.launch {
            while (isActive) {
                delay(POLLING_INTERVAL_MS)
                // Passes the configuration captured at launch. Every change restarts the loop, so
                // this is always the latest stored copy the loop knows.
                pollConfiguration(configuration)
            }
        }
    }

    /**
     * Same comparison as the launch check, but against the configuration this loop was started
     * with, and without resetting the selected tab.
     */
    private suspend fun pollConfiguration(current: Configuration) {
        try {
            Log.d(TAG, "\uD83D\uDD01 Polling configuration from URL: ${current.confFileUrl}")
            val latest = loader.loadWithNoCache(current.confFileUrl)
            val latestConfig = latest.configuration

            // Compare entire configuration using hash
            val currentHash = current.contentHash()
            val latestHash = latestConfig.contentHash()
            val configChanged = currentHash != latestHash

            // Check for icon updates
            val iconsToUpdate = getIconsToDownload(
                latestConfig.iconsToDownload,
                current.iconsToDownload
            )
            val hasIconUpdates = iconsToUpdate.isNotEmpty()

            if (configChanged || hasIconUpdates) {
                if (configChanged) {
                    Log.d(TAG, "\uD83D\uDD04 Polling found configuration changes (hash: $currentHash -> $latestHash)")
                }

                if (hasIconUpdates) {
                    Log.d(TAG, "\uD83D\uDCE5 Downloading ${iconsToUpdate.size} icons from polling update...")
                    iconsToUpdate.forEach { icon ->
                        // Clear old icon if URL changed
                        if (iconCacheManager.hasIcon(icon.name)) {
                            iconCacheManager.clearIcon(icon.name)
                        }
                    }
                    iconCacheManager.downloadAndCacheIcons(iconsToUpdate)
                }

                // Update configuration
                store.setCurrentConfiguration(latest, current.confFileUrl)
                _knownConfigurations.value = store.listKnownConfigurations()
                _uiState.value = UiState.Ready(latestConfig)

                // Restart polling with updated config
                startPollingIfNeeded(latestConfig)

                Log.d(TAG, "\u2705 Polling: Configuration updated successfully")
            } else {
                Log.d(TAG, "\uD83D\uDD01 Polling: No changes detected")
            }
        } catch (exception: Exception) {
            // Errors are swallowed, so the while loop goes on to the next delay.
            Log.e(TAG, "Polling error (will retry): ${exception.message}")
            // Continue polling despite errors
        }
    }

    override fun onCleared() {
        super.onCleared()
        // A cleared view model runs nothing more, so later deep links are queued for the next one.
        DeepLinkDispatcher.unregister(this)
        // Stops the timer loop so it makes no more network calls.
        pollingJob?.cancel()
    }

    /**
     * The index is stored even when it is out of range; only the analytics event depends on it
     * matching a section.
     */
    fun selectTab(index: Int) {
        _selectedTabIndex.value = index

        val currentState = _uiState.value
        if (currentState is UiState.Ready) {
            val sections = currentState.configuration.sections
            if (index < sections.size) {
                FirebaseHelper.logTabSwitch(sections[index].title, index)
            }
        }
    }

    /**
     * The first non-blank URL wins; later calls change nothing until resetApp sets it back to
     * null.
     */
    fun updateFaviconIfNeeded(url: String) {
        if (_faviconUrl.value == null && url.isNotBlank()) {
            _faviconUrl.value = url
        }
    }

    /**
     * Blank titles are ignored, so the previous title stays.
     */
    fun updatePageTitle(title: String) {
        if (title.isNotBlank()) {
            _pageTitle.value = title
        }
    }

    /**
     * Only sets the flag; hideDefaultAppScreen clears it.
     */
    fun showDefaultAppScreen() {
        _showDefaultAppScreen.value = true
    }

    fun hideDefaultAppScreen() {
        _showDefaultAppScreen.value = false
    }
}
