package ai.meldavex.app.maker.viewer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheConfigurationEntryScreen() {
        compose.onNodeWithText("Configuration URL").assertExists()
        compose.onNodeWithText("Load").assertExists()
    }
}
