/*
 * Writes messages to logcat under one tag and passes each one, with a severity, to the
 * configuration's onConsoleLog callback. Each message is posted to the main looper, so the
 * callback runs on the main thread after the caller has moved on. Debug messages are dropped
 * unless verbose logging is on.
 */
package ai.meldavex.util

import ai.meldavex.Configuration
import ai.meldavex.Grow

import android.content.Context
import android.os.Handler
import android.util.Log

open class Logger(
    context: Context,
    private val isVerboseEnabled: Boolean,
    private val configuration: Configuration
) {

    companion object {
        const val tag = "GrowSDK"
    }

    private val handler = Handler(context.applicationContext.mainLooper)

    open fun e(message: String, throwable: Throwable? = null) {
        handler.post {
            // With a throwable the text becomes "message - throwable message - cause", and a null
            // cause prints as "null".
            val formattedMessage = if (throwable != null) {
                "$message - ${throwable.message} - ${throwable.cause}"
            } else {
                message
            }
            Log.e(tag, formattedMessage)
            configuration.onConsoleLog?.invoke(formattedMessage, Grow.Severity.ERROR)
        }
    }

    fun d(message: String) {
        if (isVerboseEnabled) {
            handler.post {
                Log.d(tag, message)
                configuration.onConsoleLog?.invoke(message, Grow.Severity.DEBUG)
            }
        }
    }

    fun i(message: String) {
        handler.post {
            Log.i(tag, message)
            configuration.onConsoleLog?.invoke(message, Grow.Severity.INFO)
        }
    }

    fun w(message: String) {
        handler.post {
            Log.w(tag, message)
            configuration.onConsoleLog?.invoke(message, Grow.Severity.WARNING)
        }
    }

}
