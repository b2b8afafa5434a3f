package ai.meldavex.app.maker.viewer

/**
 * Helper lambda for updating the favicon.
 */
internal class FaviconUpdater(
    private val viewModel: ConfigViewModel
) : (String) -> Unit {
    override fun invoke(iconUrl: String) {
        viewModel.updateFaviconIfNeeded(iconUrl)
    }
}
