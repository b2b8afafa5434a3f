package ai.meldavex.app.maker.viewer

import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * Graphics layer block that makes the content fully transparent.
 */
internal object TabHiddenLayer : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = 0f
    }
}
