package ai.meldavex.host

import ai.meldavex.app.maker.viewer.MainActivity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android would, from its manifest: ConfigViewerApplication, then the launcher
 * activity, with -Duri as the launch intent's data, then runs the steps of -Dsteps.
 * mvn -q test -Dtest=StartApp -Duri=... -Dsteps="tap:Load;wait:2"
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: Robolectric's default (320x470) hides the lower buttons
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val intent = Intent(Intent.ACTION_MAIN).setClass(context, MainActivity::class.java)
        System.getProperty("uri")?.takeIf { it.isNotBlank() }?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        ActivityScenario.launch<MainActivity>(intent).use {
            val host = Host(compose, "app")
            host.settle()
            host.run(System.getProperty("steps") ?: "")
        }
    }
}
