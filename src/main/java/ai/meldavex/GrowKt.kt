@file:JvmName("GrowKt")

package ai.meldavex

// Running SDK instance; null until Grow.start is called and again after shutdown.
internal var mainManager: MainManager? = null
