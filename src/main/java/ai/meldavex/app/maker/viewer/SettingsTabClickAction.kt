/*
 * Handles a click on the Settings tab by logging it and then asking the view model to select that
 * tab.
 */
package ai.meldavex.app.maker.viewer

import android.util.Log
import androidx.compose.ui.unit.Dp

internal class SettingsTabClickAction(
    private val configuration: Configuration,
    private val iconSizeDp: Dp,
    private val viewModel: ConfigViewModel,
) : () -> Unit {
    override fun invoke() {
        Log.d("NavBarClick", "🔘 Tab clicked: 'Settings' (index: ${configuration.sections.size})")
        Log.d("NavBarClick", "   Icon: Settings (system)")
        Log.d("NavBarClick", "   Size: ${iconSizeDp.value}dp")
        // Settings follows the sections, so its index is their count: sections 0 to 2 put Settings
        // at 3.
        val settingsTabIndex = configuration.sections.size
        // Always switch to Settings tab
        viewModel.selectTab(settingsTabIndex)
    }
}
