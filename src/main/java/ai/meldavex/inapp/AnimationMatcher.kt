package ai.meldavex.inapp

import android.content.Context
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

/**
 * Builds the named entry or exit effect of an in-app message in code.
 */
object AnimationMatcher {
    @JvmStatic
    fun match(name: String, context: Context, kind: String): Animation = when (name) {
        "fadein" -> AlphaAnimation(0f, 1f)
        "fadeout" -> AlphaAnimation(1f, 0f)
        else -> throw IllegalArgumentException("Unknown $kind effect $name")
    }
}
