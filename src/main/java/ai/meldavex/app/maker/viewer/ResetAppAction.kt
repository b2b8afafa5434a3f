package ai.meldavex.app.maker.viewer

/**
 * Helper lambda for reset app action.
 */
internal class ResetAppAction(
    private val viewModel: ConfigViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.resetApp()
    }
}
