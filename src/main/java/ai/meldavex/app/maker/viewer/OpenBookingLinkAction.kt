package ai.meldavex.app.maker.viewer

import androidx.compose.ui.platform.UriHandler

/**
 * Opens one fixed page on every call. Any failure from the handler is not caught here.
 */
private class OpenBookingLinkAction(
    private val uriHandler: UriHandler,
) : () -> Unit {
    override fun invoke() {
        // Hands the booking page to the platform URI handler
        uriHandler.openUri("https://outlook.office.com/bookwithme/user/contact@company.example/meetingtype/MEETING_TYPE_ID?anonymous&ismsaljsauthenabled&ep=mcard")
    }
}
