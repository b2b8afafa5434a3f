/*
 * Closed set of screen states, so a when over UiState can be exhaustive.
 */
package ai.meldavex.app.maker.viewer

sealed class UiState {
    object LoadingInitial : UiState()
    data class Ready(val configuration: Configuration) : UiState()
    data class Error(val message: String) : UiState()
    /**
     * Carries no data, so one shared instance serves.
     */
    object NeedsConfiguration : UiState()
}
