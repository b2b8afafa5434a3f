/*
 * Renders the one-line Settings label in the small label style, colored by the tab bar style's
 * selected or default font color depending on whether Settings, at the section-count index, is
 * selected.
 */
package ai.meldavex.app.maker.viewer

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

internal class SettingsTabLabelContent(
    private val configuration: Configuration,
    private val selectedTab: State<Int>,
) : @Composable
    () -> Unit {
    @Composable
    override fun invoke() {
        val settingsTabIndex = configuration.sections.size
        val isSelected = selectedTab.value == settingsTabIndex
        val color =
            if (isSelected) {
                parseColorOrNull(configuration.tabBarStyle?.labelSelectedFontColor)
            } else {
                parseColorOrNull(configuration.tabBarStyle?.labelDefaultFontColor)
            }

        // With no usable style color, Color.Unspecified lets Text take its color from the style or
        // the surrounding content color.
        Text(
            text = "Settings",
            color = color ?: Color.Unspecified,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
