/*
 * Tracks the app's activities through Application lifecycle callbacks that it registers as soon as
 * it is built. A counter goes up on each start and down on each stop, and it decides whether the
 * app is in the foreground. Resumes and stops that are not for a configuration change recompute
 * that state, and foreground listeners hear only when it flips. A create that arrives while the
 * counter is zero, with no configuration recreation pending, is reported as an application launch.
 * The most recently resumed activity is kept so new screens can be launched from it.
 */
package ai.meldavex.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle

class ActivityLifecycleMonitor(private val context: Context) : Application.ActivityLifecycleCallbacks {

    /**
     * Number of activities started and not yet stopped; the stop handler never lets it go below
     * zero.
     */
    private var activityCount = 0

    /** Set while a stopped activity is being recreated for a configuration change, until its new instance starts. */
    private var isChangingConfigurations = false

    @get:Synchronized
    var currentActivity: Activity? = null
        private set

    @get:Synchronized
    var isForeground = false
        private set

    private val foregroundListeners = mutableListOf<ForegroundListener>()
    private val activityListeners = mutableListOf<ActivityListener>()
    private val launchListeners = mutableListOf<LaunchListener>()

    /**
     * The cast throws ClassCastException unless the context is the Application itself, so
     * construction needs the application context.
     */
    init {
        (context as Application).registerActivityLifecycleCallbacks(this)
    }

    @Synchronized
    private fun notifyActivityListeners(activity: Activity, bundle: Bundle?) {
        activityListeners.forEach {
            it.onActivityCreated(activity, bundle)
        }
    }

    @Synchronized
    private fun notifyForegroundListeners() {
        // Listeners hear only transitions: with two activities started, the second resume finds
        // isForeground already true and sends nothing.
        if (activityCount >= 1) {
            if (!isForeground) {
                isForeground = true
                foregroundListeners.forEach {
                    it.onForegroundStateChanged(true)
                }
            }
        } else {
            if (isForeground) {
                isForeground = false
                foregroundListeners.forEach {
                    it.onForegroundStateChanged(false)
                }
            }
        }
    }

    @Synchronized
    private fun notifyLaunchListeners() {
        launchListeners.forEach {
            it.onApplicationLaunched()
        }
    }

    @Synchronized
    fun addActivityListener(listener: ActivityListener) {
        if (!activityListeners.contains(listener)) {
            activityListeners.add(listener)
        }
    }

    @Synchronized
    fun addForegroundListener(listener: ForegroundListener) {
        if (!foregroundListeners.contains(listener)) {
            foregroundListeners.add(listener)
        }
    }

    @Synchronized
    fun addLaunchListener(listener: LaunchListener) {
        if (!launchListeners.contains(listener)) {
            launchListeners.add(listener)
        }
    }

    /**
     * Does nothing until some activity has resumed; SINGLE_TOP reuses T if it already sits on top
     * of the back stack instead of stacking a duplicate.
     */
    inline fun <reified T> launchActivity() {
        currentActivity?.let { activity ->
            val intent = Intent(activity, T::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            activity.startActivity(intent)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        notifyActivityListeners(activity, savedInstanceState)
        // onCreate runs before onStart increments the count, so a create while nothing is started
        // is treated as an application launch, unless it recreates an activity for a configuration
        // change.
        if (activityCount == 0 && !isChangingConfigurations) {
            notifyLaunchListeners()
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The reference is cleared only when nothing is started, so destroying a background
        // activity while another is visible keeps the resumed one.
        if (activityCount == 0) {
            currentActivity = null
        }
    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {
        // Resume, not start, records the activity and re-checks the state, so the first resume
        // after the counter reaches 1 flips the app to the foreground.
        currentActivity = activity
        notifyForegroundListeners()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityStarted(activity: Activity) {
        activityCount++
        isChangingConfigurations = false
    }

    override fun onActivityStopped(activity: Activity) {
        // An activity started before these callbacks were registered was never counted, so its
        // stop must not drive the counter negative.
        if (activityCount > 0) {
            activityCount--
        }
        // A stop for a configuration change is followed at once by the new instance's start, so
        // the app stays in the foreground.
        isChangingConfigurations = activity.isChangingConfigurations
        if (!isChangingConfigurations) {
            notifyForegroundListeners()
        }
    }

    @Synchronized
    fun removeActivityListener(listener: ActivityListener) {
        activityListeners.remove(listener)
    }

    @Synchronized
    fun removeForegroundListener(listener: ForegroundListener) {
        foregroundListeners.remove(listener)
    }

    @Synchronized
    fun removeLaunchListener(listener: LaunchListener) {
        launchListeners.remove(listener)
    }

    /**
     * After this the monitor gets no further callbacks, and no listener or activity reference is
     * kept.
     */
    @Synchronized
    fun shutdown() {
        (context as Application).unregisterActivityLifecycleCallbacks(this)
        foregroundListeners.clear()
        activityListeners.clear()
        launchListeners.clear()
        currentActivity = null
    }

    /**
     * Receives every activity creation, including configuration recreations, before launch
     * detection runs.
     */
    interface ActivityListener {
        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?)
    }

    /**
     * Gets true on the first resume after no activity was started, and false on a
     * non-configuration stop that leaves none started.
     */
    interface ForegroundListener {
        fun onForegroundStateChanged(isForeground: Boolean)
    }

    /**
     * Fired from onActivityCreated when an activity is created while none is started, except
     * during configuration recreation.
     */
    interface LaunchListener {
        fun onApplicationLaunched()
    }

}
