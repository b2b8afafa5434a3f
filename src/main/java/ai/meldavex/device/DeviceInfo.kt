/*
 * Mutable data holder for one device's hardware, OS, locale and settings values;
 * notificationsEnabled, pushToken, pushType and userId may be null.
 */
package ai.meldavex.device

data class DeviceInfo(
    var type: String,
    var manufacturer: String,
    var model: String,
    var analyticsEnabled: Boolean,
    var notificationsEnabled: Boolean?,
    var pushToken: String?,
    var pushType: PushType?,
    var osVersion: String,
    var language: String,
    var timeZone: Int,
    var timeZoneId: String,
    var userId: String?,
    var trackingAllowed: Boolean
)
