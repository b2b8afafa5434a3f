/*
 * Builds the bottom navigation bar items inside a caller's RowScope: one NavigationBarItem per
 * configured section, then a Settings item when showSettingsTab is true. Selection is read from
 * the shared selectedTab state, so an item is selected only while that state equals its position.
 * Each item gets its own click action, icon and label objects, built from the section, its index
 * and the shared state. Label visibility follows the configured tab bar style, and the
 * selected-item indicator is drawn transparent.
 */
package ai.meldavex.app.maker.viewer

import ai.meldavex.app.maker.viewer.cache.IconCacheManager
import android.util.Log
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Bottom navigation bar content for MainTabsScreen: one item per configured section,
 * followed by an optional Settings tab.
 */
internal class MainTabsNavigationBarContent(
    private val configuration: Configuration,
    private val showSettingsTab: Boolean,
    private val selectedTab: State<Int>,
    private val viewModel: ConfigViewModel,
    private val sectionControllers: List<SectionWebViewController>,
    private val iconCacheManager: IconCacheManager,
    private val iconSizeDp: Dp,
) {

    /**
     * Takes the RowScope as a parameter because NavigationBarItem is an extension on RowScope, so
     * this must be called from the bar's row content.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        configuration.sections.forEachIndexed { index, section ->
            Log.d("MainTabsScreen", "   Adding tab: '${section.title}' at index $index")

            // A tab's position equals its section's index in configuration.sections, so the first
            // section is tab 0.
            val selected = selectedTab.value == index
            val onClick = TabClickAction(
                section = section,
                index = index,
                viewModel = viewModel,
                sectionControllers = sectionControllers,
                selectedTab = selectedTab
            )
            // The content classes are called from lambdas: passed as the slot themselves, they lack
            // the Function2 bridge the slot calls.
            val iconContent = TabIconContent(
                    section = section,
                    iconCacheManager = iconCacheManager,
                    iconSizeDp = iconSizeDp,
                    index = index,
                    configuration = configuration,
                    selectedTab = selectedTab
                )
            val icon: @Composable () -> Unit = { iconContent() }
            val labelContent = TabLabelContent(
                    index = index,
                    configuration = configuration,
                    section = section,
                    selectedTab = selectedTab
                )
            // A label is shown when tabBarStyle is null or showLabelText is null or true; only an
            // explicit showLabelText = false passes a null label, giving an icon-only item.
            val label: (@Composable () -> Unit)? = if (configuration.tabBarStyle?.showLabelText != false) {
                { labelContent() }
            } else {
                null
            }
            // Uses the same test as the label, so when a label exists it stays visible on
            // unselected items too, not only on the selected one.
            val alwaysShowLabel = configuration.tabBarStyle?.showLabelText != false

            scope.NavigationBarItem(
                selected = selected,
                onClick = onClick,
                icon = icon,
                label = label,
                alwaysShowLabel = alwaysShowLabel,
                colors = NavigationBarItemDefaults.colors(
                    indicatorColor = Color.Transparent
                )
            )
        }

        // The Settings tab takes the index after the last section: with three sections they occupy
        // 0 to 2 and Settings is 3.
        if (showSettingsTab) {
            Log.d("MainTabsScreen", "   Adding Settings tab at index ${configuration.sections.size}")

            val selected = selectedTab.value == configuration.sections.size
            val onClick = SettingsTabClickAction(
                configuration = configuration,
                iconSizeDp = iconSizeDp,
                viewModel = viewModel
            )
            val iconContent = SettingsTabIconContent(
                    configuration = configuration,
                    iconSizeDp = iconSizeDp,
                    selectedTab = selectedTab
                )
            val icon: @Composable () -> Unit = { iconContent() }
            val labelContent = SettingsTabLabelContent(configuration = configuration, selectedTab = selectedTab)
            // Same rule as the section tabs: the label is dropped only when showLabelText is
            // explicitly false.
            val label: (@Composable () -> Unit)? = if (configuration.tabBarStyle?.showLabelText != false) {
                { labelContent() }
            } else {
                null
            }

            scope.NavigationBarItem(
                selected = selected,
                onClick = onClick,
                icon = icon,
                label = label,
                alwaysShowLabel = configuration.tabBarStyle?.showLabelText != false,
                colors = NavigationBarItemDefaults.colors(
                    indicatorColor = Color.Transparent
                )
            )
        }
    }
}
