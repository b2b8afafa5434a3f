package ai.meldavex.app.maker.viewer

import ai.meldavex.Grow
import ai.meldavex.app.maker.viewer.firebase.FirebaseHelper
import android.app.Application
import com.google.firebase.FirebaseApp

/**
 * Application class for Config Viewer that initializes Firebase and the Grow SDK.
 */
class ConfigViewerApplication : Application() {

    /**
     * Runs once per process before any activity starts, so the SDKs below are ready before any
     * screen is shown.
     */
    override fun onCreate() {
        super.onCreate()

        // Initialize Firebase
        FirebaseApp.initializeApp(this)

        // Initialize FirebaseHelper
        FirebaseHelper.initialize(this)

        // Initialize Grow SDK
        val growConfig = Grow.ConfigurationBuilder("GROW_APP_ID_PLACEHOLDER")
            .setIsVerboseEnabled(true)  // Enable verbose logging
            .setAnalyticsEnabledByDefault(true)  // Enable analytics events tracking
            .setNotificationChannelName("App Notifications")  // Default notification channel name
            .setKeepLauncherActivity(true)  // Keep the launcher activity in the task stack
            .build()

        // Initialize the Grow SDK with push notification support
        Grow.start(applicationContext, growConfig)

        // print adds no newline; on Android this output reaches logcat under the System.out tag.
        System.out.print("Grow SDK initialized with push notification support")
    }
}
