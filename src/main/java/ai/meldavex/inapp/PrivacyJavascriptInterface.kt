package ai.meldavex.inapp

import ai.meldavex.device.DeviceInfoManager
import ai.meldavex.event.EventManager

import android.webkit.JavascriptInterface

class PrivacyJavascriptInterface(
    private val eventManager: EventManager,
    private val deviceInfoManager: DeviceInfoManager
) {
    /**
     * Sets whether tracking is allowed.
     * @param trackingState - A Boolean value indicating if tracking is allowed.
     */
    @JavascriptInterface
    fun setTrackingAllowed(trackingState: Boolean) {
        this.deviceInfoManager.setTrackingAllowed(trackingState)
    }

    /**
     * Callback from WebView asking to collect data.
     */
    @JavascriptInterface
    fun requestToCollectData() {
        this.eventManager.sendPrivacyCollect()
    }

    /**
     * Callback from WebView asking to erase data.
     */
    @JavascriptInterface
    fun requestToEraseData() {
        this.eventManager.sendPrivacyErase()
    }

    /**
     * Callback from WebView asking to remove the account.
     */
    @JavascriptInterface
    fun requestToRemoveAccount() {
        this.eventManager.sendPrivacyRemove()
    }
}
