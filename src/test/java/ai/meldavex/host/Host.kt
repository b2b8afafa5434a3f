package ai.meldavex.host

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The host's part of a run, as a device and a user's finger: starts the activities that the app asks
 * for, runs steps given as text ("tap:TEXT", "type:TEXT", "back", "pause-resume", "grant", "deny",
 * "offline", "online", "wait:SECONDS") and after each one prints the texts on screen and writes a
 * screenshot under target/. While it waits, the alarms whose time has come go off.
 */
class Host(private val compose: ComposeTestRule, private val name: String) {
    private var shot = 0
    private val started = mutableListOf<ActivityController<out Activity>>()
    private val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    private val network = connectivity.activeNetwork!!
    private val networkInfo = connectivity.activeNetworkInfo

    val activity: Activity?
        get() = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).lastOrNull()

    /** Runs each step of [steps] (separated by ';'), then shows the screen; [more] takes the steps this class doesn't know. */
    fun run(steps: String, more: (verb: String, arg: String) -> Boolean = { _, _ -> false }) {
        show("start")
        steps.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "tap" -> tap(arg)
                "type" -> type(arg)
                "back" -> activity?.onBackPressed()
                "pause-resume" -> activity?.let {
                    val instrumentation = InstrumentationRegistry.getInstrumentation()
                    instrumentation.callActivityOnPause(it)
                    // As the system resumes it: callActivityOnResume alone leaves its lifecycle paused.
                    org.robolectric.util.ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, it, "performResume",
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true),
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(String::class.java, "resume"))
                }
                "grant", "deny" -> answerPermission(verb == "grant")
                "offline", "online" -> setOnline(verb == "online")
                "wait" -> wait(arg.toDouble())
                else -> if (!more(verb, arg)) error("Unknown step: $step")
            }
            settle()
            show(step)
        }
    }

    /** Lets the main looper and Compose catch up, and starts what the app asked to start. */
    fun settle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            if (hasCompose()) compose.waitForIdle()
            startRequestedActivities()
        }
    }

    /** Waits [seconds] of real time, moving the main looper's clock along with it; alarms that come due go off. */
    fun wait(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            alarms.scheduledAlarms.filter { it.triggerAtMs <= System.currentTimeMillis() }.forEach {
                println("[$name] alarm goes off: ${it.operation?.let { shadowOf(it).savedIntent }}")
                alarms.fireAlarm(it)
            }
            startRequestedActivities()
        }
    }

    /** The device's network goes away or comes back: the active network and the registered callbacks follow. */
    private fun setOnline(online: Boolean) {
        shadowOf(connectivity).setActiveNetworkInfo(if (online) networkInfo else null)
        shadowOf(connectivity).networkCallbacks.forEach { if (online) it.onAvailable(network) else it.onLost(network) }
    }

    fun tap(text: String) {
        // A finger on a plain label presses the clickable view around it.
        findView(text)?.let { view -> (generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view).performClick(); return }
        val nodes = compose.onAllNodes(hasText(text) or hasContentDescription(text))
        if (nodes.fetchSemanticsNodes().isEmpty()) error("Nothing on screen reads \"$text\"")
        nodes.onFirst().performClick()
    }

    fun type(text: String) {
        val field = activity?.currentFocus as? EditText
        if (field != null) field.setText(text) else compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(text)
    }

    private fun answerPermission(granted: Boolean) {
        val current = activity ?: return
        val request = shadowOf(current).lastRequestedPermission ?: error("No permission prompt is showing")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        if (granted) app.grantPermissions(*request.requestedPermissions) else app.denyPermissions(*request.requestedPermissions)
        // As on Android 13 and later, the app's notifications follow the POST_NOTIFICATIONS answer.
        if (android.Manifest.permission.POST_NOTIFICATIONS in request.requestedPermissions)
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(granted)
        val result = if (granted) 0 else -1
        current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    /** Starts the app's own activities that were asked for; anything else is the system's, and is printed. */
    private fun startRequestedActivities() {
        val app = RuntimeEnvironment.getApplication()
        // A finished activity goes, as the system destroys it.
        started.filter { it.get().isFinishing }.forEach { started -= it.pause().stop().destroy() }
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return
            val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
            if (info == null || info.packageName != app.packageName) {
                println("[$name] system: $intent ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) } ?: ""}")
                continue
            }
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(info.name) as Class<Activity>
            val running = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).firstOrNull { cls.isInstance(it) }
            if (running != null) InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(running, Intent(intent))
            else started += Robolectric.buildActivity(cls, intent).setup()
        }
    }

    /** Compose waits two seconds for a composition when there is none. */
    private fun hasCompose() = activity?.window?.decorView?.let { root -> allViews(root).any { it is AbstractComposeView } } == true

    private fun findView(text: String): View? {
        val root = activity?.window?.decorView ?: return null
        return allViews(root).firstOrNull { (it as? TextView)?.text?.toString() == text || it.contentDescription == text }
    }

    private fun allViews(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

    /** The texts on screen, from Compose's semantics and from plain views. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach { walk(it) }
        }
        if (hasCompose()) runCatching { compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it) } }
        activity?.window?.decorView?.let { root ->
            allViews(root).filter { it.isShown }.forEach { v ->
                when (v) {
                    is EditText -> out += "[${v.text}]"
                    is TextView -> if (v.text.isNotEmpty()) out += v.text.toString()
                }
            }
        }
        return out
    }

    /** Prints the screen's texts and writes its screenshot. */
    fun show(step: String) {
        val current = activity
        println("[$name] after $step: ${current?.javaClass?.simpleName}")
        texts().forEach { println("[$name]   $it") }
        val view = current?.window?.decorView ?: return
        if (view.width == 0 || view.height == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name-${"%02d".format(shot++)}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[$name]   screenshot: $file")
    }
}
