/*
 * Shows the POST_NOTIFICATIONS permission prompt and reports the outcome to the callback held by
 * the main manager. The screen closes at once if the SDK is not initialized or no callback is
 * registered. The result handler refreshes device info, records the permission answer, passes the
 * SDK's own notification check to the callback and finishes.
 */
package ai.meldavex.device

import ai.meldavex.Grow
import ai.meldavex.mainManager

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

internal class RequestNotificationAuthorizationActivity: ComponentActivity() {

    private var requestNotificationPermission: ActivityResultLauncher<String>? = null

    private fun areGrowNotificationsAllowed(): Boolean = mainManager!!.deviceInfoManager.getNotificationsAllowed()

    private fun finishIfNeeded(): Boolean {
        // The || short-circuits, so the callback check runs only after Grow reports it is
        // initialized.
        if (!Grow.isInitialized() || !mainManager!!.hasRequestNotificationAuthorizationCallback()) {
            finish()
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (finishIfNeeded()) {
            return
        }

        // Registered on every creation, before the activity starts, as AndroidX requires; after a
        // recreation the pending result still reaches this handler.
        requestNotificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()
        ) { isGranted : Boolean ->
            mainManager!!.logger.d("Received POST_NOTIFICATIONS permission response: $isGranted")
            mainManager!!.deviceInfoManager.setInternalInfoAsync()
            mainManager!!.deviceInfoManager.updateNotificationPermissionStatusFromPermissionRequestAsync(isGranted)
            // The callback gets the SDK's own notification check (app setting and Grow channel),
            // not the raw isGranted value.
            val growStatus = areGrowNotificationsAllowed()
            mainManager!!.logger.d("Calling requestNotificationsAuthorization() callback with Grow SDK notifications status: $growStatus")
            mainManager!!.invokeRequestNotificationAuthorizationCallback(growStatus)
            finish()
        }

        // Launched only on first creation; after a recreation the earlier prompt is still pending
        // and its answer arrives through the handler registered above.
        if (savedInstanceState == null) {
            mainManager!!.logger.d("Requesting to display the POST_NOTIFICATIONS permission prompt")
            requestNotificationPermission?.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onDestroy() {
        requestNotificationPermission?.unregister()
        super.onDestroy()
    }
}
