/*
 * Handles a tap on a section tab: another tab is selected through the view model with no reload,
 * while a repeat tap reloads the section's web view only when its controller reports a double tap.
 */
package ai.meldavex.app.maker.viewer

import android.util.Log
import androidx.compose.runtime.State

internal class TabClickAction(
    private val section: SectionConfig,
    private val index: Int,
    private val viewModel: ConfigViewModel,
    private val sectionControllers: List<SectionWebViewController>,
    private val selectedTab: State<Int>,
) : () -> Unit {
    override fun invoke() {
        Log.d(
            "NavBarClick",
            "🔘 Tab clicked: '${section.title}' (index: $index, current: ${selectedTab.value})",
        )
        if (selectedTab.value != index) {
            // Tab switching - just switch tabs, don't reload
            Log.d("NavBarClick", "📱 Switching from tab ${selectedTab.value} to tab $index")
            viewModel.selectTab(index)
        } else {
            // Same tab clicked - check for double-tap
            val controller = sectionControllers.getOrNull(index)
            if (controller != null) {
                if (controller.checkDoubleTap()) {
                    // Double-tap on same tab - reload
                    Log.d("NavBarClick", "🔄 Double-tap detected - reloading: ${section.url}")
                    // The controller is reset for the section URL before the web view loads it; a
                    // null web view skips the load.
                    controller.resetForNewUrl(section.url)
                    controller.webView?.loadUrl(section.url)
                } else {
                    // Single tap on already-selected tab - do nothing
                    Log.d("NavBarClick", "⏭️ Same tab single tap - no reload")
                }
            }
        }
    }
}
