/*
 * Android screen that shows the Grow SDK's diagnostic state and lets the user refresh it, share it
 * as text or copy single values. onCreate inflates the layout, caches view references in nullable
 * fields and wires the buttons. onResume and the update button both call updateDeviceInfo, which
 * reads each value through safe calls on mainManager's nested managers and writes it into the
 * cached views. The share button builds its text from the same getters through printDeviceInfo, so
 * the screen and the shared report always show the same values. The server-status rows depend on
 * Grow.isInitialized(): they are filled when it returns true and hidden or replaced when it
 * returns false.
 */
package ai.meldavex.device

import ai.meldavex.Grow
import ai.meldavex.grow.BuildConfig
import ai.meldavex.grow.R
import ai.meldavex.mainManager
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Plain Activity, so the layout and views are handled directly, without any support-library
 * activity features.
 */
internal class DebugActivity: Activity() {

    /**
     * Set once in onCreate; copyTextToClipboard does nothing while it is null.
     */
    private var clipboardManager: ClipboardManager? = null

    // Device Info
    private var textGrowVersion: TextView? = null

    /**
     * Server-status rows; updateServerInfo fills them or hides them depending on whether the SDK
     * is initialized.
     */
    private var textServerInfoAuthenticated: TextView? = null
    private var textServerInfoRequests: TextView? = null
    private var textServerInfoNetwork: TextView? = null
    private var iconServerInfoAuthenticated: ImageView? = null
    private var iconServerInfoRequests: ImageView? = null
    private var iconServerInfoNetwork: ImageView? = null

    /**
     * Value views that updateDeviceInfo refills on every refresh.
     */
    private var textApiKey: TextView? = null
    private var textBundleId: TextView? = null
    private var textDeviceId: TextView? = null
    private var textPushToken: TextView? = null
    private var textAnalyticsEnabled: TextView? = null
    private var textNotificationsEnabled: TextView? = null
    private var textQaDevice: TextView? = null

    companion object {
        /**
         * 24 × 60 × 60 × 1000. getRequestsAllowed uses it to decide whether to show the exact time
         * requests become allowed again.
         */
        private const val ONE_DAY_IN_MILLISECONDS: Long = 86400000
        /**
         * These markers prefix the server-status lines in the shared text; the screen uses
         * drawable icons instead.
         */
        private const val OK = "✅"
        private const val KO = "❌"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_debug)

        // Cast to nullable, so a missing service turns the copy buttons into no-ops instead of
        // crashing.
        clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?

        textGrowVersion = findViewById(R.id.text_grow_version)

        textServerInfoAuthenticated = findViewById(R.id.text_server_info_authenticated)
        textServerInfoRequests = findViewById(R.id.text_server_info_requests)
        textServerInfoNetwork = findViewById(R.id.text_server_info_network)
        iconServerInfoAuthenticated = findViewById(R.id.icon_authenticated)
        iconServerInfoRequests = findViewById(R.id.icon_requests)
        iconServerInfoNetwork = findViewById(R.id.icon_network)

        textApiKey = findViewById(R.id.text_api_key_value)
        textBundleId = findViewById(R.id.text_bundle_id_value)
        textDeviceId = findViewById(R.id.text_device_id_value)
        textPushToken = findViewById(R.id.text_push_token_value)
        textAnalyticsEnabled = findViewById(R.id.text_analytics_enabled_value)
        textNotificationsEnabled = findViewById(R.id.text_notifications_enabled_value)
        textQaDevice = findViewById(R.id.text_qa_device_value)

        val buttonUpdateDeviceInfo: RelativeLayout? = findViewById(R.id.button_update_device_info)
        val buttonShareDeviceInfo: RelativeLayout? = findViewById(R.id.button_share_device_info)
        val buttonBackToApp: TextView? = findViewById(R.id.button_back_to_app)

        // The name can be null when mainManager or its deviceInfoManager is null; the button label
        // then falls back to "Back to app".
        val applicationName = mainManager?.deviceInfoManager?.getApplicationName()

        buttonBackToApp?.text = "Back to ${applicationName ?: "app"}"

        // Device Info Buttons

        buttonUpdateDeviceInfo?.setOnClickListener {
            // updateDeviceInfo reads the managers right after this call returns and does not wait
            // for any later result.
            Grow.Device.update()
            updateDeviceInfo()
            Toast.makeText(it.context, "Device info updated", Toast.LENGTH_SHORT).show()
        }

        buttonShareDeviceInfo?.setOnClickListener {
            // The intent is built on each tap, so the shared text reflects the state at that
            // moment.
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, printDeviceInfo())
                type = "text/plain"
            }

            // Passing null as the title lets the system use its default chooser title.
            val shareIntent = Intent.createChooser(sendIntent, null)
            startActivity(shareIntent)
        }

        buttonBackToApp?.setOnClickListener {
            // getLaunchIntentForPackage returns null when the package has no launcher activity; in
            // that case the tap does nothing and this screen stays open.
            val intent = it.context.packageManager.getLaunchIntentForPackage(it.context.packageName)
            if (intent != null) {
                // CLEAR_TOP removes the activities above an existing launcher instance, including
                // this one. SINGLE_TOP makes that instance receive the intent instead of being
                // recreated.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                it.context.startActivity(intent)
                finish()
            }
        }

        val buttonCopyApiKey: ImageButton? = findViewById(R.id.button_copy_api_key_to_clipboard)
        val buttonCopyBundleId: ImageButton? = findViewById(R.id.button_copy_bundle_id_to_clipboard)
        val buttonCopyDeviceId: ImageButton? = findViewById(R.id.button_copy_device_id_to_clipboard)
        val buttonCopyPushToken: ImageButton? = findViewById(R.id.button_copy_push_token_to_clipboard)

        buttonCopyApiKey?.setOnClickListener {
            // A null key skips the copy and its toast. The bundle ID below is never null because
            // it comes from packageName.
            getApiKey()?.let {
                copyTextToClipboard(it, "Grow API Key", "API Key copied to Clipboard")
            }
        }

        buttonCopyBundleId?.setOnClickListener {
            copyTextToClipboard(getBundleId(), "Grow Bundle ID", "Bundle ID copied to Clipboard")
        }

        buttonCopyDeviceId?.setOnClickListener {
            getGrowDeviceId()?.let {
                copyTextToClipboard(it, "Grow Device ID", "Device ID copied to Clipboard")
            }
        }

        buttonCopyPushToken?.setOnClickListener {
            getPushToken()?.let {
                copyTextToClipboard(it, "Grow Push Token", "Push Token copied to Clipboard")
            }
        }

    }

    /**
     * Refreshing here means values that changed while the user was away show up on return, not
     * only after onCreate.
     */
    override fun onResume() {
        super.onResume()

        updateDeviceInfo()
    }

    /**
     * Copies text under the given clip label and then confirms with the toast. Both steps are
     * skipped when the clipboard service is unavailable.
     */
    private fun copyTextToClipboard(text: String, label: String, toastMessage: String) {
        clipboardManager?.let {
            it.setPrimaryClip(ClipData.newPlainText(label, text))
            Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show()
        }
    }


    // Functions
    private fun getGrowVersion(): String {
        return "Grow SDK v${BuildConfig.GROW_SDK_VERSION}"
    }

    private fun getAuthentication(): String {
        // A null configurationLastUpdatedAt counts as "not authenticated". Otherwise the date is
        // formatted by printDate.
        return getAuthenticationDate()?.let { date ->
            "Authenticated with server on ${printDate(date)}"
        } ?: "Not authenticated with server"
    }

    private fun getAuthenticationDate(): Date? {
        return mainManager?.requestManager?.configurationLastUpdatedAt
    }

    /**
     * The icon and the OK/KO marker below apply the same null test as getAuthentication, so the
     * three always agree.
     */
    private fun getAuthenticationStatusIcon(): Int {
        return if (getAuthenticationDate() != null) R.drawable.ic_circle_check else R.drawable.ic_circle_error
    }

    private fun getAuthenticationStatusText(): String {
        return if (getAuthenticationDate() != null) OK else KO
    }

    /**
     * Example: if requestAllowedFrom is 3 hours ahead, the 10,800,000 ms gap is under one day, so
     * the result is "Cannot send requests until <time>". If it is 2 days ahead, the result is
     * "Cannot send requests" with no time. A past or null date gives "Can send requests".
     */
    private fun getRequestsAllowed(): String {
        val authorizationDate = getRequestsAuthorizationDate()

        authorizationDate?.let {
            val now = Date()
            if (now.before(it)) {
                val msUntilAuthorization = it.time - now.time
                if (msUntilAuthorization < ONE_DAY_IN_MILLISECONDS) {
                    return "Cannot send requests until ${printDate(it)}"
                }
                return "Cannot send requests"
            }
            return "Can send requests"
        }

        return "Can send requests"
    }

    private fun getRequestsAuthorizationDate(): Date? {
        return mainManager?.requestManager?.requestAllowedFrom
    }

    /**
     * Requests are blocked only while now is strictly before requestAllowedFrom; a null date
     * counts as allowed.
     */
    private fun getRequestsAuthorizationStatusIcon(): Int {
        val date = getRequestsAuthorizationDate()
        if (date != null) {
            val now = Date()
            if (now.before(date)) {
                return R.drawable.ic_circle_error
            }
        }
        return R.drawable.ic_circle_check
    }

    private fun getRequestsAuthorizationStatusText(): String {
        val date = getRequestsAuthorizationDate()
        if (date != null) {
            val now = Date()
            if (now.before(date)) {
                return KO
            }
        }
        return OK
    }

    private fun getNetworkConnection(): String {
        return if (isNetworkConnected()) {
            "Connected to network"
        } else {
            "Not connected to network"
        }
    }

    private fun getNetworkStatusIcon(): Int {
        return if (isNetworkConnected()) R.drawable.ic_circle_check else R.drawable.ic_circle_error
    }

    private fun getNetworkStatusText(): String {
        return if (isNetworkConnected()) OK else KO
    }

    private fun isNetworkConnected(): Boolean {
        // A null manager or monitor counts as disconnected.
        return mainManager?.networkStateMonitor?.isConnected() ?: false
    }

    private fun getApiKey(): String? {
        return mainManager?.configuration?.apiKey
    }

    private fun getBundleId(): String {
        return this.packageName
    }

    private fun getGrowDeviceId(): String? {
        return mainManager?.getDeviceId()
    }

    private fun getPushToken(): String? {
        return mainManager?.deviceInfoManager?.defaultsManager?.pushToken
    }

    /**
     * These Boolean? getters return null when a manager in the chain is null; updateDeviceInfo
     * then leaves the matching view untouched.
     */
    private fun getAnalyticsEnabled(): Boolean? {
        return mainManager?.deviceInfoManager?.analyticsEnabled
    }

    private fun getNotificationsEnabled(): Boolean? {
        return mainManager?.deviceInfoManager?.getNotificationsAllowed()
    }

    private fun isQaDevice(): Boolean? {
        return mainManager?.requestManager?.isQaDevice
    }


    // Helpers
    private fun printDate(date: Date): String {
        // SHORT date and MEDIUM time in Locale.US, so the text is the same whatever the device
        // locale.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.US).format(date)
    }

    private fun printDeviceInfo(): String {
        // trimIndent runs after interpolation and strips the 12-space margin from every line. Null
        // values print as the literal "null".
        return """
            ${getGrowVersion()}
            
            ---------------${printServerInfo()}---------------
            
            API Key:
            ${getApiKey()}
            
            Bundle ID:
            ${getBundleId()}
            
            Device ID:
            ${getGrowDeviceId()}
            
            Push Token:
            ${getPushToken()}
            
            Analytics Enabled:
            ${getAnalyticsEnabled()}
            
            Notifications Enabled:
            ${getNotificationsEnabled()}
            
            QA Device:
            ${isQaDevice()}
            """.trimIndent()
    }

    /**
     * The inner raw string starts and ends with a newline, and its lines carry the same 12-space
     * indent as the outer template. That puts the dash separators on their own lines and lets
     * trimIndent strip them evenly. The else branch copies that shape with an explicit "\n" plus
     * 12 spaces.
     */
    private fun printServerInfo(): String {
        return if (Grow.isInitialized()) {
            """
            ${getAuthenticationStatusText()} ${getAuthentication()}
            ${getRequestsAuthorizationStatusText()} ${getRequestsAllowed()}
            ${getNetworkStatusText()} ${getNetworkConnection()}
            """
        } else "\n            $KO Not initialized\n            "
    }

    /**
     * Called from onResume and the update button. It overwrites every view from the current
     * manager state; null strings blank their text views.
     */
    private fun updateDeviceInfo() {
        textGrowVersion?.text = getGrowVersion()

        // Server info
        updateServerInfo()

        textApiKey?.text = getApiKey()

        textBundleId?.text = getBundleId()

        textDeviceId?.text = getGrowDeviceId()

        textPushToken?.text = getPushToken()

        // Boolean rows change only when the value is known, so a null keeps whatever the view last
        // showed.
        textAnalyticsEnabled?.let { textView ->
            getAnalyticsEnabled()?.let {
                updateBooleanState(textView, it)
            }
        }

        textNotificationsEnabled?.let { textView ->
            getNotificationsEnabled()?.let {
                updateBooleanState(textView, it)
            }
        }

        textQaDevice?.let { textView ->
            isQaDevice()?.let {
                updateBooleanState(textView, it)
            }
        }
    }

    /**
     * Example: true gives "True" on the valid background, and false gives "False" on the invalid
     * one.
     */
    private fun updateBooleanState(textView: TextView, value: Boolean) {
        textView.background = ResourcesCompat.getDrawable(
            resources,
            if (value) R.drawable.rounded_background_valid else R.drawable.rounded_background_invalid,
            null
        )
        textView.text = value.toString().replaceFirstChar { it.uppercase() }
    }

    /**
     * The initialized branch sets every row back to VISIBLE, because an earlier call may have
     * hidden them with GONE.
     */
    private fun updateServerInfo() {
        if (Grow.isInitialized()) {
            textServerInfoAuthenticated?.text = getAuthentication()
            iconServerInfoAuthenticated?.setImageResource(getAuthenticationStatusIcon())
            textServerInfoRequests?.text = getRequestsAllowed()
            textServerInfoRequests?.visibility = View.VISIBLE
            iconServerInfoRequests?.setImageResource(getRequestsAuthorizationStatusIcon())
            iconServerInfoRequests?.visibility = View.VISIBLE
            textServerInfoNetwork?.text = getNetworkConnection()
            textServerInfoNetwork?.visibility = View.VISIBLE
            iconServerInfoNetwork?.setImageResource(getNetworkStatusIcon())
            iconServerInfoNetwork?.visibility = View.VISIBLE
        } else {
            // Only the first row is reused for the message; the other two rows are hidden rather
            // than left showing stale values.
            textServerInfoAuthenticated?.text = "Not initialized"
            iconServerInfoAuthenticated?.setImageResource(R.drawable.ic_circle_error)
            textServerInfoRequests?.visibility = View.GONE
            iconServerInfoRequests?.visibility = View.GONE
            textServerInfoNetwork?.visibility = View.GONE
            iconServerInfoNetwork?.visibility = View.GONE
        }
    }
}
