package si.caldetec.pergola.designsystem.interaction

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

/**
 * Restrained haptic feedback: cover movement, a value reaching its detent, stop, and one quiet
 * [confirm] / [reject] pair.
 *
 * [confirm] and [reject] use the API 30+ constants when available and fall back to
 * [HapticFeedbackConstants.VIRTUAL_KEY] and [HapticFeedbackConstants.LONG_PRESS] on older devices.
 */
class PergolaHaptics internal constructor(private val view: View) {

    /** A clear cover-trip tap (gesture start / commit). */
    fun tap(): Boolean =
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)

    /** A light detent tick while a percent slider crosses a notch. */
    fun tick(): Boolean =
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)

    /** Stop feedback. */
    fun stop(): Boolean =
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)

    /** Quiet, standard "the world changed" feedback. */
    fun confirm() {
        // CONFIRM exists only from API 30, so older devices get VIRTUAL_KEY instead, which feels
        // the same as tap().
        val type = if (Build.VERSION.SDK_INT >= 30) {
            HapticFeedbackConstants.CONFIRM
        } else {
            HapticFeedbackConstants.VIRTUAL_KEY
        }
        // Unlike tap, tick and stop, this drops the Boolean from performHapticFeedback.
        view.performHapticFeedback(type)
    }

    /**
     * Invalid / rejected action.
     */
    fun reject() {
        // REJECT exists only from API 30. Below that, LONG_PRESS is used, so reject() feels the
        // same as stop() there.
        val type = if (Build.VERSION.SDK_INT >= 30) {
            HapticFeedbackConstants.REJECT
        } else {
            HapticFeedbackConstants.LONG_PRESS
        }
        view.performHapticFeedback(type)
    }
}

/** Remembers a [PergolaHaptics] bound to the current host view. */
@Composable
fun rememberPergolaHaptics(): PergolaHaptics {
    val view = LocalView.current
    // Keyed on the view, so a new host view gets a fresh instance bound to it.
    return remember(view) { PergolaHaptics(view) }
}
