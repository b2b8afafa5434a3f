/*
 * Replaces the process-wide uncaught exception handler when it is built. On a crash it records the
 * crash through both managers, then passes the exception to the previous handler, which shutdown
 * puts back.
 */
package ai.meldavex.util

import ai.meldavex.device.DeviceInfoManager
import ai.meldavex.event.EventManager

class CrashHandler(
    var eventManager: EventManager? = null,
    var deviceInfoManager: DeviceInfoManager? = null
) : Thread.UncaughtExceptionHandler {

    private val oldDefaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    @Synchronized
    fun shutdown() {
        oldDefaultHandler?.let {
            Thread.setDefaultUncaughtExceptionHandler(it)
        }
        eventManager = null
        deviceInfoManager = null
    }

    @Synchronized
    override fun uncaughtException(t: Thread, e: Throwable) {
        eventManager?.saveApplicationCrashed()
        deviceInfoManager?.setHasCrashed()
        oldDefaultHandler?.uncaughtException(t, e)
    }

}
