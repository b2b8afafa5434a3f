/*
 * Renders a section's tab icon by passing the section, icon cache manager, size and configuration
 * to SectionIcon, with selection found by comparing the observed selected tab to this tab's index,
 * so the icon recomposes when the selection changes.
 */
package ai.meldavex.app.maker.viewer

import ai.meldavex.app.maker.viewer.cache.IconCacheManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp

internal class TabIconContent(
    private val section: SectionConfig,
    private val iconCacheManager: IconCacheManager,
    private val iconSizeDp: Dp,
    private val index: Int,
    private val configuration: Configuration,
    private val selectedTab: State<Int>,
) : @Composable
    () -> Unit {
    @Composable
    override fun invoke() {
        SectionIcon(
            config = section,
            manager = iconCacheManager,
            iconSize = iconSizeDp,
            isSelected = selectedTab.value == index,
            configuration = configuration,
        )
    }
}
