/*
 * Exposes device state to JavaScript in the in-app WebView: the analytics flag and notification
 * permission, each forwarded straight to DeviceInfoManager. requestNotificationAuthorization can
 * be called from JavaScript but has no effect.
 */
package ai.meldavex.inapp

import ai.meldavex.device.DeviceInfoManager
import ai.meldavex.util.Logger

import android.webkit.JavascriptInterface

class DeviceJavascriptInterface(
    private val deviceInfoManager: DeviceInfoManager,
    private val logger: Logger? = null
) {

    // Analytics
    @JavascriptInterface
    fun getAnalyticsEnabled(): Boolean {
        return deviceInfoManager.analyticsEnabled
    }

    @JavascriptInterface
    fun setAnalyticsEnabled(analyticsState: Boolean) {
        deviceInfoManager.setAnalyticsEnabled(analyticsState)
    }

    // Notifications
    @JavascriptInterface
    fun requestNotificationAuthorization() {
       // Intentionally does nothing
    }

    @JavascriptInterface
    fun getNotificationsAllowed(): Boolean {
        return deviceInfoManager.getNotificationsAllowed()
    }

    /**
     * Whether settings actually need opening is decided inside DeviceInfoManager, not here.
     */
    @JavascriptInterface
    fun openNotificationSettingsIfNeeded() {
        deviceInfoManager.openNotificationSettingsIfNeeded()
    }
}
