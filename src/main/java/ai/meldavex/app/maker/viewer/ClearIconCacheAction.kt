package ai.meldavex.app.maker.viewer

/**
 * Helper lambda for clear icon cache action.
 */
internal class ClearIconCacheAction(
    private val viewModel: ConfigViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearIconCache()
    }
}
