/*
 * Supplies a close button as a composable that takes RowScope, so it can fill a row-scoped content
 * slot; tapping the icon calls the onClose callback given at construction, and the Close
 * description labels it for accessibility.
 */
package ai.meldavex.app.maker.viewer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class DefaultAppScreenCloseAction(
    private val onClose: () -> Unit,
) : @Composable
    (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        IconButton(
            onClick = onClose,
            content = {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "Close",
                )
            },
        )
    }
}
