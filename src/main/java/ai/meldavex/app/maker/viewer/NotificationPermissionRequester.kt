package ai.meldavex.app.maker.viewer

/**
 * Helper lambda for notification permission request.
 */
internal class NotificationPermissionRequester(
    private val viewModel: ConfigViewModel
) : Function1<Function1<Boolean, Unit>, Unit> {
    override fun invoke(callback: Function1<Boolean, Unit>) {
        viewModel.requestNotificationPermission(callback)
    }
}
