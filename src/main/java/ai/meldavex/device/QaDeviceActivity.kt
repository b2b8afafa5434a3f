/*
 * Registers this device as a QA device, using a name and token taken from the query parameters of
 * the link that opened the screen. onCreate reads those parameters, binds the views, shows the
 * device id and wires the copy and back buttons. Each onResume locks the buttons and checks SDK
 * initialization, connectivity, domain, protocol and name in turn; a failed check shows the
 * fallback message and unlocks them. When every check passes, the request is built and sent on a
 * dedicated background handler. Its result updates the message and, on a 204 response, marks the
 * request manager as a QA device.
 */
package ai.meldavex.device

import ai.meldavex.Grow
import ai.meldavex.mainManager
import ai.meldavex.network.QaDeviceRegistrationRequest
import ai.meldavex.grow.R

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

class QaDeviceActivity: Activity() {

    companion object{
        private const val FAILED_TO_REGISTER_DEVICE = "Failed to register device"
        private const val DEVICE_REGISTERED_SUCCESSFULLY = "You have successfully registered your device!"
        private const val COULD_NOT_REGISTER_YOUR_DEVICE = "Your device could not be registered, you can copy your device id to register it manually"
    }

    private var name : String? = null

    private var token : String? = null

    private var textMessage : TextView? = null

    private var textName : TextView? = null

    private var textDeviceId : TextView? = null

    private var buttonCopyToClipboard : Button? = null

    private var buttonBackToApp : Button? = null

    /**
     * One background thread per activity instance, started at construction and quit in onDestroy;
     * every registration request posted in onResume runs on it in order.
     */
    private val handler: Handler = HandlerThread("GrowDeviceIdRegistration").apply {
        start()
    }.let { handlerThread ->
        Handler(handlerThread.looper)
    }

    /**
     * Buttons stay locked while a registration is pending; every exit path of onResume and the
     * result callback turn them back on.
     */
    private fun setButtonsEnabled(state:Boolean){
        this.buttonBackToApp?.isEnabled = state
        this.buttonCopyToClipboard?.isEnabled = state
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both values are null when the intent has no data URI or the parameter is absent; a null
        // name blocks registration in onResume, while a null token is passed on as is.
        this.name = this.intent.data?.getQueryParameter("name")
        this.token = this.intent.data?.getQueryParameter("token")
        setContentView(R.layout.activity_qa_device_registration)
        this.textMessage = this.findViewById(R.id.text_message)
        this.textName = this.findViewById(R.id.text_name)
        this.textDeviceId = this.findViewById(R.id.text_device_id)
        this.buttonCopyToClipboard = this.findViewById(R.id.button_copy_to_clipboard)
        this.buttonBackToApp = this.findViewById(R.id.button_back_to_app)
        // Read once here and captured by the copy listener, so the clipboard gets the same id that
        // is displayed.
        val deviceId = Grow.Device.deviceId
        this.textName?.text = this.name
        this.textDeviceId?.text = deviceId
        this.buttonCopyToClipboard?.setOnClickListener {
            val clipboardManager = this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            val clip = ClipData.newPlainText("Grow device id", deviceId)
            clipboardManager?.setPrimaryClip(clip)
            Toast.makeText(it.context, "Device id copied to Clipboard", Toast.LENGTH_SHORT).show()
        }
        this.buttonBackToApp?.setOnClickListener {
            // Opens this app's own launch intent; CLEAR_TOP with SINGLE_TOP reuses an existing
            // instance of that activity instead of stacking a new one, and this screen finishes
            // only if a launch intent was found.
            it.context.packageManager.getLaunchIntentForPackage(it.context.packageName)?.let { intent ->
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                it.context.startActivity(intent)
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The registration thread ends with the screen; a request under way still completes.
        handler.looper.quitSafely()
    }

    override fun onResume() {
        super.onResume()
        // onResume runs on every return to the foreground, so registration is attempted again each
        // time the screen is shown.
        this.setButtonsEnabled(false)
        this.textMessage?.text = "Registering device..."
        if(!Grow.isInitialized()) {
            this.textMessage?.text = COULD_NOT_REGISTER_YOUR_DEVICE
            this.setButtonsEnabled(true)
            return
        }
        // Comparing with false means a missing manager or monitor (null) lets the flow continue;
        // only an explicit not-connected result stops it.
        if(mainManager?.networkStateMonitor?.isConnected() == false) {
            mainManager?.logger?.e("$FAILED_TO_REGISTER_DEVICE, no internet connection")
            this.textMessage?.text = COULD_NOT_REGISTER_YOUR_DEVICE
            this.setButtonsEnabled(true)
            return
        }
        val deviceName = this.name
        val configurationDomain = mainManager?.configuration?.configurationDomain
        val urlProtocol = mainManager?.configuration?.urlProtocol
        if(configurationDomain == null) {
            mainManager?.logger?.e("$FAILED_TO_REGISTER_DEVICE, configurationDomain is not defined")
            this.textMessage?.text = COULD_NOT_REGISTER_YOUR_DEVICE
            this.setButtonsEnabled(true)
            return
        }
        if(urlProtocol == null) {
            mainManager?.logger?.e("$FAILED_TO_REGISTER_DEVICE, urlProtocol is not defined")
            this.textMessage?.text = COULD_NOT_REGISTER_YOUR_DEVICE
            this.setButtonsEnabled(true)
            return
        }
        if(deviceName == null) {
            mainManager?.logger?.e("$FAILED_TO_REGISTER_DEVICE, device name is not defined")
            this.textMessage?.text = COULD_NOT_REGISTER_YOUR_DEVICE
            this.setButtonsEnabled(true)
            return
        }
        // The request runs on the registration thread; its result is shown on the UI thread.
        handler.post {
            QaDeviceRegistrationRequest(
                configurationDomain,
                urlProtocol,
                deviceName,
                Build.MODEL,
                token
            ) { responseCode : Int?,errorMessage : String? ->
                runOnUiThread {
                    if(errorMessage != null) {
                        // With code 500 and error "timeout" this logs "Failed to register device
                        // - Response code 500 - timeout"; with a null code, "Failed to register
                        // device - timeout".
                        mainManager?.logger?.e("$FAILED_TO_REGISTER_DEVICE ${responseCode?.let { " - Response code $it " } ?: ""}- $errorMessage")
                        this.textMessage?.text = COULD_NOT_REGISTER_YOUR_DEVICE
                    }else {
                        // Only 204 counts as success; any other code, including null, with no
                        // error message shows the fallback text.
                        if(responseCode == 204) {
                            mainManager?.logger?.d("Device registered successfully")
                            this.textMessage?.text = DEVICE_REGISTERED_SUCCESSFULLY
                            mainManager?.requestManager?.isQaDevice = true
                        }else {
                            mainManager?.logger?.e("$FAILED_TO_REGISTER_DEVICE ${responseCode?.let { " - Response code $it " } ?: ""}")
                            this.textMessage?.text = COULD_NOT_REGISTER_YOUR_DEVICE
                        }
                    }
                    this.setButtonsEnabled(true)
                }
            }.apply{
                // send and notifyResult run only when the manager exists and returns a sender.
                mainManager?.createQaDeviceRegistrationRequestSender()?.let{
                    this.send(it)
                    this.notifyResult()
                }
            }
        }
    }
}
