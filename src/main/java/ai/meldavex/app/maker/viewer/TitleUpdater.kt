package ai.meldavex.app.maker.viewer

/**
 * Helper lambda for updating the page title.
 */
internal class TitleUpdater(
    private val viewModel: ConfigViewModel
) : (String) -> Unit {
    override fun invoke(title: String) {
        viewModel.updatePageTitle(title)
    }
}
