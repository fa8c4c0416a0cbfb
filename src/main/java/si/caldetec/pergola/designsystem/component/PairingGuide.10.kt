package si.caldetec.pergola.designsystem.component

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import si.caldetec.pergola.designsystem.theme.brandText
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.sin

// Top-level helpers of the pairing guide: text styling, easing and timing
// curves, ripple and countdown math.

private val PHASE_STARTS = floatArrayOf(0f, 1200f, 2200f, 3400f, 4400f, 5200f, 8000f, 8800f, 9900f)

/**
 * Before the first start (t < 0), indexOfLast gives -1, which is clamped to phase 0. PHASE_STARTS
 * must stay ascending.
 */
private fun phaseIndex(t: Float): Int =
    PHASE_STARTS.indexOfLast { t >= it }.coerceAtLeast(0)

private fun bold(emphasis: String, rest: String = ""): AnnotatedString = buildAnnotatedString {
    withStyle(SpanStyle(color = brandText, fontWeight = FontWeight.SemiBold)) { append(emphasis) }
    if (rest.isNotEmpty()) append(rest)
}

/** Maps t over [start, start+len] to 0..1 with an ease-out cubic. */
private fun seg(t: Float, start: Float, len: Float): Float {
    // len must be non-zero.
    val x = ((t - start) / len).coerceIn(0f, 1f)
    return PairEase.transform(x)
}
private val PairEase = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)
private fun fsin(x: Float) = sin(x)

private fun flipAngle(t: Float, reduce: Boolean): Float = when {
    reduce -> 180f
    else -> 180f * seg(t, 1200f, 820f)
}

private fun coverOpen(t: Float, reduce: Boolean): Float = when {
    reduce -> 1f
    else -> seg(t, 3400f, 820f)
}

private fun loopFade(t: Float, reduce: Boolean): Float {
    if (reduce) return 1f
    // Fades in over 380 ms and out from 10780 to 11200 ms.
    val enter = (t / 380f).coerceIn(0f, 1f)
    val exit = ((t - 10780f) / 420f).coerceIn(0f, 1f)
    return enter * (1f - exit)
}

/**
 * Period is 11200/3 ≈ 3733 ms, so three full bobs fit in 11200 ms.
 */
private fun bobValue(t: Float, reduce: Boolean): Float =
    if (reduce) 0f else fsin(t / (5600f * 2f) * (2f * PI.toFloat() * 3f))

private fun cardPresence(t: Float, reduce: Boolean): Float =
    if (reduce) 0f else seg(t, 8800f, 320f) * (1f - seg(t, 9900f, 260f))

private fun successPresence(t: Float, reduce: Boolean): Float =
    if (reduce) 0f else seg(t, 10050f, 360f)

private fun remoteDim(t: Float, reduce: Boolean): Float =
    1f - max(cardPresence(t, reduce) * 0.92f, successPresence(t, reduce)) * 0.92f

private fun arrowAlpha(t: Float, reduce: Boolean): Float = when {
    reduce -> 0f
    else -> seg(t, 2200f, 260f) * (1f - seg(t, 3320f, 220f))
}

private fun countdownAlpha(t: Float, reduce: Boolean): Float = when {
    reduce -> 0f
    else -> seg(t, 5240f, 260f) * (1f - seg(t, 7400f, 300f))
}

private fun cardAlpha(t: Float, reduce: Boolean): Float = cardPresence(t, reduce)
private fun successAlpha(t: Float, reduce: Boolean): Float =
    if (reduce) 0f else successPresence(t, reduce) * loopFade(t, reduce)

private fun glowPulse(t: Float, reduce: Boolean): Float =
    if (reduce) 1f else 0.5f + 0.5f * fsin(t / 260f)

private fun pressPulse(t: Float, startAt: Float): Float {
    val u = t - startAt
    // Rises for 110 ms to a peak of 1, then falls over 190 ms.
    if (u < 0f || u >= 300f) return 0f
    return if (u < 110f) FastOutSlowInEasing.transform(u / 110f)
    else 1f - FastOutSlowInEasing.transform((u - 110f) / 190f)
}

private fun p2Press(t: Float, reduce: Boolean): Float =
    if (reduce) 0f else max(pressPulse(t, 4540f), pressPulse(t, 8140f))

private fun p2RippleAlpha(t: Float, reduce: Boolean): Float {
    if (reduce) return 0f
    return max(rippleAlphaAt(t, 4540f), rippleAlphaAt(t, 8140f))
}

private fun p2RippleScale(t: Float): Float =
    max(rippleScaleAt(t, 4540f), rippleScaleAt(t, 8140f))

private fun tapPress(t: Float): Float = pressPulse(t, 9340f)
private fun tapRingAlpha(t: Float): Float = rippleAlphaAt(t, 9340f)
private fun tapRingScale(t: Float): Float = rippleScaleAt(t, 9340f)

private fun countdownNumber(t: Float): Int {
    // Shows 2 for the first second and 1 afterwards. At t=6200, ceil(1.0) is 1. From t=7200 the
    // ceil is 0, so max keeps it at 1 and 0 is never shown.
    val r = ((t - 5200f) / 2000f).coerceIn(0f, 1f)
    val left = ceil((1f - r) * 2f).toInt()
    return max(1, left)
}

private fun countdownSweep(t: Float): Float {
    val r = ((t - 5200f) / 2000f).coerceIn(0f, 1f)
    return (1f - r) * 360f
}

private fun rippleAlphaAt(t: Float, startAt: Float): Float {
    val u = t - startAt
    if (u < 0f || u >= 560f) return 0f
    return 0.8f * (1f - u / 560f)
}

private fun rippleScaleAt(t: Float, startAt: Float): Float {
    val u = t - startAt
    // Returns 1 outside the 560 ms window, so max() in the callers picks whichever ripple is
    // active. Scale grows from 1 to 2.8.
    if (u < 0f || u >= 560f) return 1f
    return 1f + u / 560f * 1.8f
}
