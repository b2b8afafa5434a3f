/*
 * Exposes ConfigViewModel.requestNotificationPermission as a function value and hands the caller's
 * Boolean result callback straight through.
 */
package ai.meldavex.app.maker.viewer

/**
 * Helper lambda for notification permission request.
 */
internal class NotificationPermissionRequester(
    private val viewModel: ConfigViewModel
) : ((Boolean) -> Unit) -> Unit {
    override fun invoke(callback: (Boolean) -> Unit) {
        viewModel.requestNotificationPermission(callback)
    }
}
