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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.interaction.rememberReducedMotion

// State-driven pairing illustration. Uses a single looping Float 0f→11200f
// and derives the scene + countdown from it, so they cannot drift apart.

// ── Timeline ────────────────────────────────────────────────────────────
private const val TOTAL = 11200f
private const val COUNTDOWN_MS = 2000f   // physical 2-second hold
private const val COVER_MS = 820f
private const val FLIP_MS = 820f
private const val P2_TURN = 1200f        // flip the controller over
private const val P3_ARROW = 2200f       // arrow plugs it in
private const val P4_COVER = 3400f
private const val P5_PRESS1 = 4400f      // single tap
private const val P6_WAIT = 5200f        // beat between the two taps
/**
 * From here on each phase is pushed back by COUNTDOWN_MS to make room for the hold: P7 is 6000f +
 * 2000f = 8000f, P8 is 8800f and P9 is 9900f.
 */
private const val P7_PRESS2 = 6000f + COUNTDOWN_MS // 2-second hold, live countdown
private const val P8_PAIR = 6800f + COUNTDOWN_MS
private const val P9_SUCCESS = 7900f + COUNTDOWN_MS
private const val PRESS1_AT = 4540f
/**
 * Each press lands 140 after its phase starts: 4540f after P5_PRESS1 (4400f) and 8140f after
 * P7_PRESS2 (8000f). TAP_AT (9340f) falls inside the P8 window, 8800f–9900f.
 */
private const val PRESS2_AT = 8140f
private const val TAP_AT = 9340f
private const val SETTLE_MS = 800f
/**
 * Entry i is where phase i starts. Keep the entries ascending.
 */
private val PHASE_STARTS = floatArrayOf(
    0f, P2_TURN, P3_ARROW, P4_COVER, P5_PRESS1, P6_WAIT, P7_PRESS2, P8_PAIR, P9_SUCCESS,
)

/**
 * Must equal PHASE_STARTS.size.
 */
private const val PHASE_COUNT = 9

@Composable
fun PairingGuide(
    modifier: Modifier = Modifier,
    instructions: String = stringResource(R.string.device_shade),
) {
    val reduced = rememberReducedMotion()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (reduced) {
            // Static frame with a fixed countdown — conveys the action without
            // animation.
            val zero = remember { { 0f } }
            PairingIllustration(progress = zero, reduced = true, count = 2)
            Spacer(Modifier.height(22.dp))
            PairingSteps(instructions)
        } else {
            val transition = rememberInfiniteTransition(label = "pairing")
            // The duration must equal TOTAL, so one clock unit is one millisecond and the timeline
            // constants read as milliseconds; change both together.
            val clock = transition.animateFloat(
                initialValue = 0f,
                targetValue = TOTAL,
                animationSpec = infiniteRepeatable(
                    animation = tween(11200, easing = LinearEasing),
                ),
                label = "clock",
            )
            // Quantize to a phase index: keeps the caption/dots/countdown
            // from recomposing on every frame.
            val phase by remember { derivedStateOf { phaseIndex(clock.value) } }
            val count by remember { derivedStateOf { countdownNumber(clock.value) } }
            // The clock is read only when the lambda is invoked, so frame-by-frame changes don't
            // recompose PairingGuide. remember(clock) keeps the same lambda instance across
            // recompositions.
            val progress = remember(clock) { { clock.value } }

            PairingIllustration(progress = progress, reduced = false, count = count)
            Spacer(Modifier.height(16.dp))
            PairingCaption(phase = phase, text = instructions)
            Spacer(Modifier.height(12.dp))
            ProgressDots(phase = phase)
            Spacer(Modifier.height(20.dp))
            PairingSteps(instructions)
        }
    }
}

private val PairEase = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)
