/*
 * Renders the pergola roof-pairing flow as one page per `RoofPairState.step` and has no state of
 * its own except the sending-page animation. Every user action leaves through the callbacks
 * (`onStart`, `onTestAgain`, `onAnswer`, `onDone`), so the caller decides each step change and
 * passes in a new state. `SendingPage` smooths `state.guideProgress` before handing it to the
 * guide. `FlowTitle`, `FlowBody` and `FlowError` keep headings, body text and error lines styled
 * the same on every page. `RoofPairingPrestep` is public and appears on both the IDLE and RETRY
 * pages.
 */
package si.caldetec.pergola.feature.sites

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.component.RoofPairingGuide

/** Number of failed sessions after which the RETRY page shows the help hint. */
private const val HELP_HINT_AFTER = 3

/**
 * The roof-pair / press-and-verify flow UI. Each [RoofPairStep] gets its own page: the guide and
 * prestep list (IDLE), the live sending page (SENDING), a spinner while the pergola answers
 * (NOTICE / TESTING), the yes/no question (ASK), the success page (SUCCESS) and the retry page
 * with the failure count, the prestep list and, after repeated failures, a help hint (RETRY).
 */
@Composable
fun RoofPairingFlow(
    state: RoofPairState,
    onStart: () -> Unit,
    onTestAgain: () -> Unit,
    onAnswer: (Boolean) -> Unit,
    onDone: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Children are centred horizontally, and most rows also fill the width, so the buttons span
    // the whole column.
    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        when (state.step) {
            RoofPairStep.IDLE -> {
                RoofPairingGuide(showSteps = true)
                Spacer(Modifier.height(14.dp))
                RoofPairingPrestep()
                Spacer(Modifier.height(12.dp))
                // When `state.error` is null, `FlowError` emits nothing, so no blank gap appears
                // above the start button. When an error is set, its text carries its own 12 dp
                // bottom padding.
                FlowError(state.error)
                Button(onStart, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.roofpair_start))
                }
            }

            RoofPairStep.SENDING -> SendingPage(state)

            // NOTICE and TESTING share one spinner page. The title depends on both the step and
            // `light`, while the body depends only on `light`.
            RoofPairStep.NOTICE, RoofPairStep.TESTING -> {
                Spacer(Modifier.height(20.dp))
                CircularProgressIndicator(Modifier.size(36.dp), color = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(18.dp))
                // The branches are checked in order. For example, TESTING with `light` true gives
                // `roofpair_testing_light`, TESTING alone gives `roofpair_testing`, NOTICE with
                // `light` gives `roofpair_notice_light_title`, and anything else gives
                // `roofpair_notice_title`.
                FlowTitle(stringResource(when {
                    state.step == RoofPairStep.TESTING && state.light -> R.string.roofpair_testing_light
                    state.step == RoofPairStep.TESTING -> R.string.roofpair_testing
                    state.light -> R.string.roofpair_notice_light_title
                    else -> R.string.roofpair_notice_title
                }))
                Spacer(Modifier.height(6.dp))
                FlowBody(stringResource(if (state.light) R.string.roofpair_notice_light_body else R.string.roofpair_notice_body))
                Spacer(Modifier.height(20.dp))
            }

            RoofPairStep.ASK -> {
                Spacer(Modifier.height(12.dp))
                // An error on the ASK step replaces the yes/no question with a problem title and a
                // single test-again button. This means `onAnswer` cannot be called until the
                // caller clears the error.
                if (state.error != null) {
                    FlowTitle(stringResource(R.string.roofpair_test_problem_title))
                    Spacer(Modifier.height(8.dp))
                    FlowError(state.error)
                    Button(onTestAgain, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.roofpair_test_again))
                    }
                } else {
                    FlowTitle(stringResource(if (state.light) R.string.roofpair_ask_light_title else R.string.roofpair_ask_title))
                    Spacer(Modifier.height(6.dp))
                    FlowBody(stringResource(if (state.light) R.string.roofpair_ask_light_body else R.string.roofpair_ask_body))
                    Spacer(Modifier.height(16.dp))
                    // Both buttons have weight 1, so they split the row width evenly after the 12
                    // dp gap.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top) {
                        OutlinedButton(onClick = { onAnswer(false) }, modifier = Modifier.weight(1f)) {
                            Text(stringResource(R.string.action_no))
                        }
                        Button(onClick = { onAnswer(true) }, modifier = Modifier.weight(1f)) {
                            Text(stringResource(R.string.action_yes))
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // Test-again stays available below the answers, so the user can repeat the
                    // test instead of answering.
                    TextButton(onTestAgain, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.roofpair_test_again))
                    }
                }
            }

            RoofPairStep.SUCCESS -> {
                Spacer(Modifier.height(12.dp))
                Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(48.dp),
                    tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(12.dp))
                FlowTitle(stringResource(if (state.light) R.string.roofpair_success_light_title else R.string.roofpair_success_title))
                Spacer(Modifier.height(6.dp))
                FlowBody(stringResource(R.string.roofpair_success_body))
                // When `onDone` is null, the success page shows no button and offers no way to
                // leave it from here.
                if (onDone != null) {
                    Spacer(Modifier.height(12.dp))
                    TextButton(onDone, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.action_done))
                    }
                }
            }

            RoofPairStep.RETRY -> {
                Spacer(Modifier.height(12.dp))
                FlowTitle(stringResource(R.string.roofpair_retry_title))
                Spacer(Modifier.height(4.dp))
                // `state.failures` is passed as the format argument of the failure-count string.
                Text(stringResource(R.string.roofpair_failed_count, state.failures),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(12.dp))
                RoofPairingPrestep()
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.roofpair_retry_same_device),
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                // The help box appears once failures reach `HELP_HINT_AFTER`. For example, 2
                // failures show no hint, while 3 or more show it.
                if (state.failures >= HELP_HINT_AFTER) {
                    Spacer(Modifier.height(12.dp))
                    Text(stringResource(R.string.roofpair_help_hint),
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(12.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(14.dp))
                FlowError(state.error)
                // Starting again calls the same `onStart` as the IDLE page, and test-again below
                // it calls `onTestAgain`. The caller chooses between a full new session and a
                // repeated test.
                Button(onStart, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.roofpair_again))
                }
                Spacer(Modifier.height(6.dp))
                OutlinedButton(onTestAgain, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.roofpair_test_again))
                }
            }
        }
    }
}

/** The sending page: the guide follows `state.guideProgress` through an [Animatable] that ramps
 *  small forward steps linearly over 120 ms and snaps on backward moves or jumps above 0.15; the
 *  bar below shows `state.overall`, followed by the stage label title and hint. */
@Composable
private fun SendingPage(state: RoofPairState) {
    // `glide` survives recomposition and starts at 0, so the first progress value on this page is
    // compared against 0.
    val glide = remember { Animatable(0f) }
    // Keying the effect on `guideProgress` restarts it on each new value and cancels any animation
    // still running.
    LaunchedEffect(state.guideProgress) {
        val target = state.guideProgress
        // A backward move snaps at once. For example, `glide` at 0.6 with a target of 0.2 jumps
        // straight to 0.2.
        if (target < glide.value) { glide.snapTo(target); return@LaunchedEffect }
        // A forward jump larger than 0.15 also snaps. For example, 0.3 to 0.5 is a difference of
        // 0.2 and snaps, while 0.3 to 0.4 glides linearly over 120 ms.
        if (target - glide.value > 0.15f) { glide.snapTo(target); return@LaunchedEffect }
        glide.animateTo(target, tween(durationMillis = 120, easing = LinearEasing))
    }
    // The guide gets a lambda instead of the current value, so `glide.value` is read only when the
    // guide calls it.
    RoofPairingGuide(
        progress = { glide.value },
        caption = stringResource(when (state.stage) {
            RoofSeqStage.CODE_KEY -> R.string.roofpair_live_sending
            RoofSeqStage.GAP, RoofSeqStage.STOP -> R.string.roofpair_live_confirming
            RoofSeqStage.STOP_AGAIN -> R.string.roofpair_live_confirming_again
        }),
        showSteps = true)
    Spacer(Modifier.height(14.dp))
    // The bar tracks `state.overall` directly, without the smoothing applied to the guide above.
    LinearProgressIndicator(
        { state.overall },
        modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
    )
    Spacer(Modifier.height(12.dp))
    FlowTitle(stringResource(R.string.roofpair_running))
    Spacer(Modifier.height(4.dp))
    FlowBody(stringResource(R.string.roofpair_running_hint))
}

@Composable
private fun FlowTitle(s: String) {
    // Page headings share this style: full width, centred, `titleMedium` in the `onSurface`
    // colour.
    Text(s, modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurface,
        textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun FlowBody(s: String) {
    // Body text is centred like titles but uses the muted `onSurfaceVariant` colour and
    // `bodyMedium`.
    Text(s, modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Each call site places this right before a button. It draws nothing when the error is null and
 * otherwise maps each `RoofPairError` to its message in the error colour.
 */
@Composable
private fun FlowError(e: RoofPairError?) {
    if (e == null) return
    Text(stringResource(when (e) {
        RoofPairError.NOT_LOCAL -> R.string.roofpair_error_local
        RoofPairError.PAIR_SEND -> R.string.roofpair_error_send
        RoofPairError.TEST_FAILED -> R.string.roofpair_error_test
        RoofPairError.TEST_STOP_FAILED -> R.string.roofpair_error_test_stop
    }), modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
}

/** Numbered list of the steps to do before starting a pairing session. */
@Composable
fun RoofPairingPrestep() {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The list has three entries, and the third reuses the `roofpair_step_4` string. Each row
        // is numbered `i + 1`, giving badges 1 to 3.
        listOf(
            stringResource(R.string.roofpair_prestep_1),
            stringResource(R.string.roofpair_prestep_2),
            stringResource(R.string.roofpair_step_4),
        ).forEachIndexed { i, step ->
            Row(verticalAlignment = Alignment.Top) {
                // The number badge is a 22 dp circle filled with the primary colour at 14 % alpha,
                // with the digit centred in full primary.
                Box(
                    Modifier.size(22.dp).clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("${i + 1}", color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium)
                }
                Spacer(Modifier.width(12.dp))
                Text(step, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
