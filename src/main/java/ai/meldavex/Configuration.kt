/*
 * Holds the settings that ConfigurationBuilder.build copies in; Grow.start casts its argument to
 * this class and hands it to MainManager, which reads these internal fields.
 */
package ai.meldavex

class Configuration(
    internal val apiKey: String,
    internal val configurationDomain: String,
    internal val urlProtocol: String,
    internal val isVerboseEnabled: Boolean,
    internal val isAnalyticsEnabledByDefault: Boolean,
    internal val appLinkDomains: Array<String>?,
    internal val notificationChannelName: String?,
    internal val isTestModeEnabled: Boolean?,
    internal val keepLauncherActivity: Boolean,
    internal val onConsoleLog: ((String, Grow.Severity) -> Unit)?,
) : Grow.Configuration
