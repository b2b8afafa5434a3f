/*
 * Sends config URLs to the registered ConfigViewModel, and holds the latest one while no model is
 * registered; register replays it. Only one URL is queued, so a later dispatch replaces an earlier
 * one.
 */
package ai.meldavex.app.maker.viewer

object DeepLinkDispatcher {
    @Volatile
    private var viewModel: ConfigViewModel? = null

    @Volatile
    private var pendingUrl: String? = null

    fun register(vm: ConfigViewModel) {
        viewModel = vm
        pendingUrl?.let { queued ->
            vm.setPendingUrl(queued)
            vm.loadConfiguration(queued)
            pendingUrl = null
        }
    }

    fun unregister(vm: ConfigViewModel) {
        // The identity check keeps an older model's unregister from clearing a newer registration.
        if (viewModel === vm) viewModel = null
    }

    fun dispatch(configUrl: String) {
        val vm = viewModel
        if (vm != null) {
            vm.setPendingUrl(configUrl)
            vm.loadConfiguration(configUrl)
        } else {
            pendingUrl = configUrl
        }
    }
}
