package ai.meldavex.app.maker.viewer

/**
 * Helper lambda for go back action.
 */
internal class GoBackAction(
    private val controller: SectionWebViewController
) : Function0<Unit> {
    override fun invoke() {
        controller.goBack()
    }
}
