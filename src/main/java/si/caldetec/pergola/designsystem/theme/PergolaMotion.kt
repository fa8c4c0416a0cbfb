/*
 * Holds animation timing tokens in milliseconds. emphasized() pairs any of these durations with
 * one shared cubic-bezier easing, so callers build TweenSpecs that move consistently.
 */
package si.caldetec.pergola.designsystem.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween

/**
 * Motion tokens: durations in milliseconds and the emphasized easing
 * `cubic-bezier(0.2, 0, 0, 1)`.
 */
object PergolaMotion {
    val EmphasizedEasing: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

    const val PressDownMs: Int = 90
    const val PressUpMs: Int = 140
    const val ReportedValueMs: Int = 180
    const val StateCrossfadeMs: Int = 180
    const val HeroEnterMs: Int = 420

    const val LedGlowMs: Int = 240

    const val LouvreCycleMs: Int = 3200

    /**
     * The function is generic over the animated value type. For example,
     * emphasized<Float>(PressDownMs) gives a 90 ms tween with the shared easing.
     */
    fun <T> emphasized(durationMs: Int): TweenSpec<T> =
        tween(durationMillis = durationMs, easing = EmphasizedEasing)
}
