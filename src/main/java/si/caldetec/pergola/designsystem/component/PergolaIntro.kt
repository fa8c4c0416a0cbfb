/*
 * Plays a timed splash animation and then reports that it has ended through a callback. One master
 * progress value runs from 0 to 1, and each visual element maps its own window of that value onto
 * a local 0..1 phase. The phases scale the mark, draw the hexagon outline a little at a time, fade
 * a glow in behind it, sweep a light band across it and raise the wordmark. A single `finished`
 * flag is shared by the timer, the full-screen tap and the skip button, so the callback runs only
 * once.
 */
package si.caldetec.pergola.designsystem.component

import android.graphics.PathMeasure
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.interaction.rememberReducedMotion
import si.caldetec.pergola.designsystem.theme.brandBg
import si.caldetec.pergola.designsystem.theme.brandBgWarm
import si.caldetec.pergola.designsystem.theme.brandText
import si.caldetec.pergola.designsystem.theme.gold
import si.caldetec.pergola.designsystem.theme.goldDark
import si.caldetec.pergola.designsystem.theme.goldLight
import si.caldetec.pergola.designsystem.theme.outfit

/**
 * Animated splash: a gold hexagon frame draws itself in over a warm bloom, the monogram scales in,
 * a light sweeps across the mark and the MP·PERGOLA wordmark rises while its letter spacing
 * tightens. Tapping anywhere or the skip button ends it early.
 *
 * @param onFinished called exactly once when the intro ends (auto or tap-to-skip).
 */
@Composable
fun PergolaIntro(
    modifier: Modifier = Modifier,
    onFinished: () -> Unit,
) {
    val reducedMotion = rememberReducedMotion()
    // With reduced motion the progress starts at 1, so every phase below computes its final value
    // at once and the mark appears fully formed.
    val progress = remember { Animatable(if (reducedMotion) 1f else 0f) }
    // This flag is the only guard on the callback. The launched effect, the background click and
    // the skip button all check it and set it before calling.
    var finished by remember { mutableStateOf(false) }
    // The effect is keyed on Unit and never restarts, so it reads the callback through this state
    // to reach the latest lambda rather than the one captured at launch.
    val currentOnFinished by rememberUpdatedState(onFinished)

    // Without reduced motion the intro ends after 2300 ms of animation plus a 450 ms hold, about
    // 2750 ms in all. With reduced motion it ends after a flat 700 ms. If the composable leaves
    // composition first, the coroutine is cancelled and nothing is reported.
    LaunchedEffect(Unit) {
        if (reducedMotion) {
            delay(700)
        } else {
            progress.animateTo(1f, tween(durationMillis = 2300, easing = LinearEasing))
            delay(450) // brief hold on the finished mark
        }
        if (!finished) { finished = true; currentOnFinished() }
    }

    // Shared curves. `windowed` remaps a 0..1 phase onto a sub-window of the master progress.
    val easeOut = remember { CubicBezierEasing(0.16f, 1f, 0.3f, 1f) }
    // Values at or below `a` give 0 and values at or above `b` give 1. Values in between are
    // normalised and then eased. For example, t = 0.37 in the window 0.22..0.52 gives (0.15 /
    // 0.30) = 0.5 before easing.
    fun windowed(t: Float, a: Float, b: Float, easing: Easing): Float =
        when { t <= a -> 0f; t >= b -> 1f; else -> easing.transform((t - a) / (b - a)) }

    // Reading `progress.value` here makes this composable recompose on every animation frame while
    // the progress runs.
    val t = progress.value
    val ringDraw = windowed(t, 0.00f, 0.32f, easeOut)   // gold frame draws itself in
    val mark     = windowed(t, 0.00f, 0.35f, easeOut)   // mark scale-in
    val reveal   = windowed(t, 0.22f, 0.52f, easeOut)   // monogram reveal
    // The windows overlap, so several effects move at the same time. The wordmark finishes at
    // 0.95, leaving the last 5% of progress with no further change.
    val bloom    = windowed(t, 0.40f, 0.70f, FastOutSlowInEasing) // warm aura
    val shimmer  = windowed(t, 0.46f, 0.80f, LinearEasing) // light sweep
    val word     = windowed(t, 0.62f, 0.95f, easeOut)   // wordmark rise

    // Passing this source with a null indication keeps the full-screen tap target from showing a
    // ripple.
    val interaction = remember { MutableInteractionSource() }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(brandBg, brandBgWarm, brandBg)))
            .clickable(interactionSource = interaction, indication = null, onClick = {
                if (!finished) { finished = true; currentOnFinished() }
            }),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── Mark: bloom → gold frame → monogram → shimmer ──────────────
            Box(
                modifier = Modifier
                    .size(148.dp)
                    .graphicsLayer {
                        // The whole mark grows from 90% to 100% of its size as `mark` goes from 0
                        // to 1.
                        val s = 0.90f + 0.10f * mark
                        scaleX = s; scaleY = s
                    },
                contentAlignment = Alignment.Center,
            ) {
                Canvas(Modifier.fillMaxSize()) {
                    val cx = size.width / 2f
                    val cy = size.height / 2f
                    // The hexagon's corner radius is 90% of half the canvas's shorter side. For a
                    // 148 dp box this is 66.6 dp.
                    val outer = size.minDimension / 2f * 0.90f

                    // Closed hexagon, pointy side up (7 points, the last one back at the start).
                    val hexagon = Path().apply {
                        // Angles run -90, -30, 30, … 270 degrees, so the first corner sits
                        // straight up. The seventh point repeats the first, so the measured length
                        // covers all six sides.
                        for (k in 0 until 7) {
                            val ang = Math.toRadians(k * 60.0 - 90.0)
                            val x = (cx + cos(ang) * outer).toFloat()
                            val y = (cy + outer * sin(ang)).toFloat()
                            if (k == 0) moveTo(x, y) else lineTo(x, y)
                        }
                    }

                    // 1) Warm bloom — behind everything, fades in.
                    if (bloom > 0f) {
                        drawCircle(
                            brush = Brush.radialGradient(
                                listOf(gold.copy(alpha = 0.20f * bloom), gold.copy(alpha = 0f)),
                                center = Offset(cx, cy), radius = outer * 0.95f,
                            ),
                            radius = outer * 0.95f,
                            center = Offset(cx, cy),
                        )
                    }

                    // 2) Gold frame drawing itself in (sweep gradient stroke).
                    if (ringDraw > 0f) {
                        // `getSegment` copies the first `ringDraw` share of the outline into
                        // `seg`, starting with a move-to. At ringDraw = 0.5, three of the six
                        // sides are drawn.
                        val measure = PathMeasure(hexagon.asAndroidPath(), false)
                        val seg = android.graphics.Path()
                        measure.getSegment(0f, measure.length * ringDraw, seg, true)
                        // The stroke's alpha reaches 1 at about ringDraw ≈ 0.77, which is before
                        // the outline is complete.
                        drawPath(
                            path = seg.asComposePath(),
                            brush = Brush.sweepGradient(
                                listOf(goldDark, gold, goldLight, gold, goldDark)
                            ),
                            style = Stroke(width = 2.5.dp.toPx()),
                            alpha = (ringDraw * 1.3f).coerceAtMost(1f),
                        )
                    }
                }

                // 3) Monogram reveal.
                MonogramMark(
                    modifier = Modifier
                        .size(62.dp)
                        .graphicsLayer {
                            // The monogram fades in together with its scale, which grows from 82%
                            // to 100% of its 62 dp size.
                            alpha = reveal
                            val s = 0.82f + 0.18f * reveal
                            scaleX = s; scaleY = s
                        },
                    withGlow = false,
                )

                // 4) Light shimmer sweep across the mark (clipped to a circle).
                if (shimmer > 0f && shimmer < 1f) {
                    // This canvas is composed only while the sweep is strictly between 0 and 1, so
                    // no band remains drawn before or after it.
                    Canvas(Modifier.fillMaxSize().clip(CircleShape)) {
                        val w = size.width
                        // The band's start moves from -w to +w. At shimmer = 0.5 it starts at the
                        // left edge. The gradient runs diagonally over 0.55·w, and the circle clip
                        // trims the square canvas.
                        val xOffset = -w + (2f * w) * shimmer
                        drawRect(
                            brush = Brush.linearGradient(
                                listOf(
                                    goldLight.copy(alpha = 0f),
                                    goldLight.copy(alpha = 0.32f),
                                    goldLight.copy(alpha = 0f),
                                ),
                                start = Offset(xOffset, 0f),
                                end = Offset(xOffset + w * 0.55f, size.height),
                            ),
                        )
                    }
                }
            }

            Spacer(Modifier.height(28.dp))

            // ── Wordmark ───────────────────
            Text(
                text = "MP\u00B7PERGOLA",
                modifier = Modifier.graphicsLayer {
                    alpha = word
                    // The text starts 12 dp below its place and rises to 0 as `word` reaches 1.
                    // Over the same phase the letter spacing falls from 6 sp to 1.6 sp.
                    translationY = 12.dp.toPx() * (1f - word)
                },
                color = brandText,
                fontSize = 22.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = outfit,
                letterSpacing = (6f - 4.4f * word).sp, // tightens into place
                textAlign = TextAlign.Center,
            )
        }

        // The skip button sits in the top-end corner below the status bar. It uses the same
        // finished check as the tap handler, so pressing it after the timer has fired does
        // nothing.
        TextButton(
            onClick = { if (!finished) { finished = true; currentOnFinished() } },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(8.dp),
        ) {
            Text(stringResource(R.string.action_skip), style = MaterialTheme.typography.labelLarge)
        }
    }
}
