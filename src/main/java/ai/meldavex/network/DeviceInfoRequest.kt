/*
 * Reports device details in one POST to a prefixed domain unless test mode is on. The callback
 * learns only whether the status was a success.
 */
package ai.meldavex.network

import ai.meldavex.device.DeviceInfo
import org.json.JSONObject

internal class DeviceInfoRequest(
    domain: String,
    protocol: String,
    private val deviceInfo: DeviceInfo,
    isTestModeEnabled: Boolean = false,
    private val callback: (success: Boolean, errorDescription: String?) -> Unit
) : Request(
    method = Request.Method.POST,
    path = "/api/deviceInfo",
    type = Request.Type.PROTOCOL,
    domain = if (!isTestModeEnabled) "valet-data.$domain" else domain,
    protocol = protocol
) {
    override val body: JSONObject
        get() = JSONObject().apply {
            put("type", deviceInfo.type)
            put("manufacturer", deviceInfo.manufacturer)
            put("model", deviceInfo.model)
            // Booleans go out as 1 or 0, and optional fields that are null are left out of the
            // object rather than sent as null.
            put("analyticsEnabled", if (deviceInfo.analyticsEnabled) 1 else 0)
            deviceInfo.notificationsEnabled?.let { put("notificationsEnabled", if (it) 1 else 0) }
            deviceInfo.pushToken?.let { put("pushToken", it) }
            deviceInfo.pushType?.let { put("pushType", it.value) }
            put("osVersion", deviceInfo.osVersion)
            put("lang", deviceInfo.language)
            // The time zone value is divided by 1000 before sending, so 3600000 is sent as 3600.
            put("timeZone", deviceInfo.timeZone / 1000)
            put("timeZoneName", deviceInfo.timeZoneId)
            deviceInfo.userId?.let { put("userId", it) }
            put("trackingAllowed", if (deviceInfo.trackingAllowed) 1 else 0)
        }

    override fun notifyResult() {
        // Success means errorDescription is null, which needs a 2xx response.
        errorDescription?.let {
            callback(false, it)
        } ?: callback(true, null)
    }
}
