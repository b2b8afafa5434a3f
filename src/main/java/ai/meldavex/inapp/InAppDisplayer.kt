/*
 * Holds the single message being shown and its three callbacks, starts InAppActivity to display
 * it, and routes the activity's lifecycle, errors and close requests back to those callbacks.
 * Apart from setCurrentlyDisplayedMessage, every state change runs in a runnable posted to the
 * main-thread Handler, so changes happen one at a time in posting order. The flow is: display sets
 * the message, the activity registers through setActivity, and close or dismiss asks the activity
 * to close. State is cleared once the activity has finished.
 */
package ai.meldavex.inapp

import ai.meldavex.util.Logger

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * This class is thread safe
 */
open class InAppDisplayer(
    var logger: Logger? = null,
    val context: Context
) {
    /**
     * Runnables posted here are where the fields below are read and changed.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var currentlyDisplayedMessage: String? = null
    private var messageDisplayed: (() -> Unit)? = null
    private var messageClosed: (() -> Unit)? = null
    private var messageError: ((String) -> Unit)? = null
    private var inAppActivity: InAppActivity? = null

    private fun clearState() {
        logger?.d("Clearing InAppDisplayer state")
        currentlyDisplayedMessage = null
        messageClosed = null
        messageDisplayed = null
        messageError = null
        inAppActivity = null
    }

    /**
     * Display a message: must only be called when no message is currently displayed
     */
    open fun display(
        messageId: String,
        onMessageDisplayed: () -> Unit,
        onMessageClosed: () -> Unit,
        onMessageError: (String) -> Unit
    ) {
        handler.post {
            // A second display while a message is shown is logged and dropped, and its callbacks
            // are never called.
            currentlyDisplayedMessage?.let {
                logger?.e("message $it is already displayed")
                return@post
            }

            logger?.d("Displaying message $messageId")
            currentlyDisplayedMessage = messageId
            messageClosed = onMessageClosed
            messageDisplayed = onMessageDisplayed
            messageError = onMessageError

            try {
                InAppActivity.startActivity(context)
            } catch (t: Throwable) {
                // If the activity cannot be started, the error callback gets the throwable's text
                // and the state is reset so the next display can go ahead.
                onMessageError.invoke(t.toString())
                clearState()
            }
        }
    }

    fun setActivity(activity: InAppActivity, shouldSendDisplayedEvent: Boolean) {
        handler.post {
            currentlyDisplayedMessage?.let {
                logger?.d("Setting Activity on InAppDisplayer")
                inAppActivity = activity
                // The activity passes false after its first resume, so onMessageDisplayed fires
                // once per shown message.
                if (shouldSendDisplayedEvent) {
                    messageDisplayed?.invoke()
                }
                return@post
            }

            logger?.d("No message to set displayed")
        }
    }

    fun resetActivity(activity: InAppActivity) {
        handler.post {
            // Clears the field only for the registered instance, so an old activity destroyed
            // after a new one resumed does not unset the new one.
            if (activity == inAppActivity) {
                inAppActivity = null
            }
        }
    }

    fun setError(errorDescription: String) {
        handler.post {
            currentlyDisplayedMessage?.let {
                messageError?.invoke(errorDescription)
                clearState()
                return@post
            }

            logger?.d("No message to set error on")
        }
    }

    /**
     * Request the current message to be closed Calling this method while no message is displayed
     * is a no-op.
     */
    open fun close() {
        handler.post {
            val message = currentlyDisplayedMessage
            if (message == null) {
                logger?.d("No message to close")
                return@post
            }

            logger?.d("Closing message $message")
            val activity = inAppActivity
            // Without a registered activity the close is dropped and the message stays current.
            if (activity == null) {
                logger?.d("Cannot close message $message because InAppActivity is null")
                return@post
            }

            activity.requestToClose(message) {
                // The completion runs from the activity's finish; posting it puts the closed
                // callback and clearState back on the handler queue.
                handler.post {
                    messageClosed?.invoke()
                    clearState()
                }
            }
        }
    }


    /**
     * Explicitly closes the current message.
     */
    open fun dismiss(done: (String) -> Unit) {
        handler.post {
            val message = currentlyDisplayedMessage
            if (message == null) {
                logger?.d("No message to dismiss")
                return@post
            }

            logger?.d("Dismissing message $message")
            val activity = inAppActivity
            // Unlike close, dismiss clears the state and reports completion even when no activity
            // is registered.
            if (activity == null) {
                logger?.d("Cannot dismiss message $message because InAppActivity is null")
                clearState()
                done.invoke(message)
                return@post
            }

            activity.requestToClose(message) {
                handler.post {
                    // The state is cleared before done runs, so done sees no current message.
                    clearState()
                    done.invoke(message)
                }
            }
        }
    }

    @Synchronized
    fun getCurrentlyDisplayedMessage(): String? {
        return currentlyDisplayedMessage
    }

    @Synchronized
    fun setCurrentlyDisplayedMessage(messageId: String?) {
        currentlyDisplayedMessage = messageId
    }
}
