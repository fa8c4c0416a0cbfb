package si.caldetec.pergola.designsystem.component

import kotlin.math.ceil

/** Number of countdown steps. */
private const val ROOF_PRESSES = 5

/** Length of the stop press ramp. */
private const val ROOF_PRESS_PULSE = 80f

/**
 * Each hold window drains over 5000 units, the first starting at 1300 and the second at 6730. For
 * example, t = 3800 leaves 0.5.
 */
private fun roofRemaining(t: Float): Float =
    1f - ((t - if (t < 6380f) 1300f else 6730f) / 5000f).coerceIn(0f, 1f)

/**
 * Rounding up keeps the count above zero until the window fully drains, so 0.5 shows 3.
 */
private fun roofCount(t: Float): Int =
    ceil(roofRemaining(t) * ROOF_PRESSES).toInt().coerceIn(0, ROOF_PRESSES)

/** The deliberate, visible final press on the stop dot. */
private fun roofStopPress(t: Float): Float =
    roofSegment(t, 6650f, ROOF_PRESS_PULSE) * (1f - roofSegment(t, 11810f, 160f))

private fun roofSuccess(t: Float, paused: Boolean, live: Boolean): Float =
    if (paused) 0f else if (live) (if (t >= 11810f) 1f else 0f) else roofSegment(t, 11810f, 300f)

private fun roofFade(t: Float, paused: Boolean, live: Boolean): Float {
    if (paused || live) return 1f
    val fadeIn = (t / 100f).coerceIn(0f, 1f)
    return (1f - ((t - 12360f) / 240f).coerceIn(0f, 1f)) * fadeIn
}

/** Maps user progress onto the running cycle without replaying the fade-out. */
private fun roofLiveTime(progress: Float): Float {
    // NaN maps to the start rather than spreading through the maths.
    val safeProgress = if (progress.isNaN()) 0f else progress.coerceIn(0f, 1f)
    return when {
        // Full progress holds at 12110, after success starts at 11810 but before the fade-out at
        // 12360.
        safeProgress >= 1f -> 12110f
        safeProgress < 0.5f -> 1300f + safeProgress / 0.5f * 5000f
        else -> 6730f + (safeProgress - 0.5f) / 0.5f * 5000f
    }
}

/** True during either of the two hold windows. */
private fun roofHolding(t: Float): Boolean =
    t >= 1300f && t < 6380f || t >= 6730f && t < 11810f

private fun roofPhase(t: Float): Int =
    when {
        t < 700f -> 0
        t < 1150f -> 1
        t < 6380f -> 2
        t < 11810f -> 3
        else -> 4
    }
