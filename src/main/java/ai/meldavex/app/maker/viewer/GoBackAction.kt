package ai.meldavex.app.maker.viewer

/**
 * Helper lambda for go back action.
 */
internal class GoBackAction(
    private val controller: SectionWebViewController
) : () -> Unit {
    override fun invoke() {
        controller.goBack()
    }
}
