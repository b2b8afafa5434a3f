/*
 * Draws the Settings tab icon at the given size, tinted by whether the observed selected tab
 * equals the Settings index, which is the section count.
 */
package ai.meldavex.app.maker.viewer

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal class SettingsTabIconContent(
    private val configuration: Configuration,
    private val iconSizeDp: Dp,
    private val selectedTab: State<Int>,
) : @Composable
    () -> Unit {
    @Composable
    override fun invoke() {
        val settingsTabIndex = configuration.sections.size
        // Reading selectedTab.value here makes the icon recompose whenever the selection changes.
        val isSelected = selectedTab.value == settingsTabIndex
        // Tab bar style colors win; when the style is null or parseColorOrNull gives null, a fixed
        // blue marks selection and a fixed gray marks the rest.
        val iconColor =
            if (isSelected) {
                parseColorOrNull(configuration.tabBarStyle?.iconSelectedTintColor) ?: Color(0xFF007AFF) // Default iOS blue for selected
            } else {
                parseColorOrNull(configuration.tabBarStyle?.iconDefaultTintColor) ?: Color(0xFF8E8E93) // Default iOS gray for default
            }

        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = "Settings",
            modifier = Modifier.size(iconSizeDp),
            tint = iconColor,
        )
    }
}
