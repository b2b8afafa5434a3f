/*
 * Tracks whether the device has a usable default network and tells registered listeners when that
 * answer flips. On API 24 and up the instance registers itself as the default-network callback,
 * and each onAvailable or onLost event only reschedules a delayed check on the main looper. That
 * check recomputes the state, stores it, and notifies listeners only when it differs from the
 * stored value. The stored flag, the listener list and the logger are shared under the instance
 * lock, and shutdown removes the registration, any pending check and all listeners.
 */
package ai.meldavex.util

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler

@SuppressLint("AnnotateVersionCheck")
open class NetworkStateMonitor(
    val context: Context,
    var logger: Logger? = null
) : ConnectivityManager.NetworkCallback() {

    interface Listener {
        fun onConnectivityChanged(isConnected: Boolean)
    }

    /**
     * Guarded by the instance lock; listeners are called in insertion order, and a listener added
     * twice is called twice.
     */
    private val listeners = mutableListOf<Listener>()
    /**
     * Bound to the main looper, so the delayed check and every listener call run on the main
     * thread.
     */
    private val handler = Handler(context.mainLooper)

    // Must exist before the callback is registered, since callbacks may arrive right away
    private val checkNetworkConnectionRunnable = Runnable {
        updateNetworkStateAndNotifyListeners()
    }

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    private var isConnected = false

    init {
        if (connectivityManager != null) {
            // Seeds the stored state so that the first check notifies only on a real change; below
            // API 24 nothing is registered, and the state changes only through isConnected().
            isConnected = connectivityManager.isNetworkConnected()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(this)
            }
        }
    }

    @Synchronized
    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    @Synchronized
    open fun isConnected(): Boolean {
        // Polls fresh and overwrites the stored flag without notifying listeners, so the next
        // scheduled check compares against this value.
        isConnected = connectivityManager?.isNetworkConnected() ?: false
        logger?.d("Network is${if (isConnected) " " else " not "}connected")
        return isConnected
    }

    private fun ConnectivityManager.isNetworkConnected(): Boolean {
        // Only the active network counts; a network with no capabilities, or with none of the
        // listed transports, reads as disconnected.
        val network = activeNetwork ?: return false
        val networkCapabilities = getNetworkCapabilities(network)
        return when {
            networkCapabilities ==null -> false
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> true
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && networkCapabilities.hasTransport(
                NetworkCapabilities.TRANSPORT_WIFI_AWARE
            ) -> true

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && networkCapabilities.hasTransport(
                NetworkCapabilities.TRANSPORT_LOWPAN
            ) -> true

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && networkCapabilities.hasTransport(
                NetworkCapabilities.TRANSPORT_USB
            ) -> true

            else -> false

        }
    }

    override fun onAvailable(network: Network) {
        scheduleNetworkConnectionChecking()
    }

    override fun onLost(network: Network) {
        scheduleNetworkConnectionChecking()
    }

    private fun scheduleNetworkConnectionChecking() {
        // Removing the pending check first collapses bursts of events: onLost at 0 s and
        // onAvailable at 1 s produce one check at 6 s, and nobody is notified if the result
        // matches the stored state.
        handler.removeCallbacks(checkNetworkConnectionRunnable)
        handler.postDelayed(checkNetworkConnectionRunnable, CHECK_CONNECTION_DELAY)
    }

    @Synchronized
    private fun updateNetworkStateAndNotifyListeners() {
        if (connectivityManager == null)
            return
        val isConnected = connectivityManager.isNetworkConnected()
        if (this.isConnected != isConnected) {
            logger?.d("Notifying network state listeners with isConnected=$isConnected")

            this.isConnected = isConnected
            listeners.forEach {
                it.onConnectivityChanged(this.isConnected)
            }
        }
    }

    @Synchronized
    fun shutdown() {
        // Below API 24 nothing was registered, and after a first shutdown nothing is left to remove.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Unregistering a callback that is not registered throws IllegalArgumentException,
            // which is logged and ignored.
            try {
                connectivityManager?.unregisterNetworkCallback(this)
            } catch (e: IllegalArgumentException) {
                logger?.d("Network callback was not registered")
            }
        }
        handler.removeCallbacks(checkNetworkConnectionRunnable)
        listeners.clear()
        logger = null
    }

    companion object {
        /**
         * Delay in milliseconds between the last network event and the state check.
         */
        private const val CHECK_CONNECTION_DELAY = 5000L
    }
}
