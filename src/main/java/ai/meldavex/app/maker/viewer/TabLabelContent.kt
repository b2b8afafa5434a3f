/*
 * Renders a section's title as a one-line small label whose color comes from the tab bar style,
 * choosing the selected font color when the observed selected tab equals this index and the
 * default one otherwise.
 */
package ai.meldavex.app.maker.viewer

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

internal class TabLabelContent(
    private val index: Int,
    private val configuration: Configuration,
    private val section: SectionConfig,
    private val selectedTab: State<Int>,
) : @Composable
    () -> Unit {
    @Composable
    override fun invoke() {
        val color =
            if (selectedTab.value == index) {
                // Selected tab label color
                parseColorOrNull(configuration.tabBarStyle?.labelSelectedFontColor)
            } else {
                // Default tab label color
                parseColorOrNull(configuration.tabBarStyle?.labelDefaultFontColor)
            }

        // A null style or parse result becomes Color.Unspecified, so Text falls back to its style
        // or content color.
        Text(
            text = section.title,
            color = color ?: Color.Unspecified,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
