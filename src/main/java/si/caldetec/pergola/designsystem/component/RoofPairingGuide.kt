package si.caldetec.pergola.designsystem.component

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.interaction.rememberReducedMotion

private val RoofPairEase = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)

private const val ROOF_CODE = 1150f
private const val ROOF_TURN = 700f
private const val ROOF_SUCCESS = 11_810f
private const val ROOF_STOP = 6_380f
private const val ROOF_CODE_HOLD = 1_300f
private const val ROOF_STOP_HOLD = 6_730f
private const val ROOF_HOLD_MS = 5_000f
private const val ROOF_TOTAL = 12_600f

/**
 * The roof pairing guide: draws the roof illustration, the caption, the progress dots
 * and, optionally, the pairing steps.
 *
 * Reduced motion shows a static illustration held at [ROOF_CODE_HOLD] with no looping
 * animation.
 *
 *  - [progress] = null (default): a self-running infinite loop over [ROOF_TOTAL] ms.
 *  - [progress] non-null: the illustration time is derived from `progress` via
 *    `roofLiveTime`, and the [caption] is shown.
 */
@Composable
fun RoofPairingGuide(
    modifier: Modifier = Modifier,
    /** Live progress source; `null` runs the self-running loop. */
    progress: (() -> Float)? = null,
    /** Status copy, shown only when [progress] is non-null; `null` uses the default caption. */
    caption: String? = null,
    /** Whether the pairing steps are shown below the guide. */
    showSteps: Boolean = true,
) {
    val reduced = rememberReducedMotion()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (reduced) {
            // A remembered constant lambda keeps the same instance across recompositions. The
            // frame stays fixed at ROOF_CODE_HOLD.
            val held = remember { { ROOF_CODE_HOLD } }
            RoofIllustration(progress = held, reducedMotion = true, live = false, count = 5)
            if (showSteps) {
                Spacer(Modifier.height(22.dp))
                RoofPairingSteps()
            }
        } else {
            val t: () -> Float
            if (progress != null) {
                // Keyed on progress so a new source lambda gets a new mapping. progress() is read
                // only when t() is called, not during this composition.
                t = remember(progress) { { roofLiveTime(progress()) } }
            } else {
                val loop = rememberInfiniteTransition(label = "roofPairing")
                // Linear easing over ROOF_TOTAL.toInt() = 12600 ms makes the clock value equal to
                // elapsed milliseconds. It wraps from 12600 back to 0.
                val clock = loop.animateFloat(
                    initialValue = 0f,
                    targetValue = ROOF_TOTAL,
                    animationSpec = infiniteRepeatable(
                        animation = tween(ROOF_TOTAL.toInt(), easing = LinearEasing),
                    ),
                    label = "roofClock",
                )
                // Wrapping clock.value in a lambda defers the per-frame state read to whoever
                // calls t(), so this function does not recompose every frame.
                t = remember(clock) { { clock.value } }
            }
            // derivedStateOf makes the caption and dots recompose only when the phase changes, not
            // on every clock tick.
            val phase by remember(t) { derivedStateOf { roofPhase(t()) } }
            val count by remember(t) { derivedStateOf { roofCount(t()) } }
            RoofIllustration(progress = t, reducedMotion = false, live = progress != null, count = count)
            Spacer(Modifier.height(16.dp))
            RoofPairingCaption(
                phase = phase,
                live = progress != null,
                caption = caption.takeIf { progress != null },
            )
            Spacer(Modifier.height(12.dp))
            RoofProgressDots(phase = phase)
            if (showSteps) {
                Spacer(Modifier.height(20.dp))
                RoofPairingSteps()
            }
        }
    }
}
