/*
 * Draws a looping, animated guide for pairing a remote, made of an illustration, a caption,
 * progress dots and a numbered list of steps. PairingGuide runs one linear clock from 0 to 11200
 * over 11200 ms and passes it down as a lambda. Every layer in PairingIllustration turns that
 * value into alpha, offset, rotation or scale through the pure timing helpers at the end of the
 * file, so the whole scene depends on a single number. Only the phase index and the countdown
 * digit become composition state, through derivedStateOf. Under reduced motion the clock is
 * replaced by a constant 0, and each helper that takes reduce returns a fixed value.
 */
package si.caldetec.pergola.designsystem.component

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.sin
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.interaction.rememberReducedMotion
import si.caldetec.pergola.designsystem.theme.BrandBg
import si.caldetec.pergola.designsystem.theme.BrandOk
import si.caldetec.pergola.designsystem.theme.BrandText
import si.caldetec.pergola.designsystem.theme.BrandTextSecondary
import si.caldetec.pergola.designsystem.theme.Gold
import si.caldetec.pergola.designsystem.theme.GoldDark
import si.caldetec.pergola.designsystem.theme.Neutral
import si.caldetec.pergola.designsystem.theme.SuccessContainer
import si.caldetec.pergola.designsystem.theme.brandBg
import si.caldetec.pergola.designsystem.theme.brandBorder
import si.caldetec.pergola.designsystem.theme.brandSurface
import si.caldetec.pergola.designsystem.theme.brandSurface2
import si.caldetec.pergola.designsystem.theme.brandText
import si.caldetec.pergola.designsystem.theme.brandTextMuted
import si.caldetec.pergola.designsystem.theme.brandTextSecondary
import si.caldetec.pergola.designsystem.theme.gold
import si.caldetec.pergola.designsystem.theme.goldDark
import si.caldetec.pergola.designsystem.theme.goldLight
import si.caldetec.pergola.designsystem.theme.onGold

// State-driven pairing illustration. Uses a single looping Float 0f→11200f
// and derives the scene + countdown from it, so they cannot drift apart.

// ── Timeline ────────────────────────────────────────────────────────────
private const val TOTAL = 11200f
/**
 * Length of the hold. It pushes P7_PRESS2, P8_PAIR and P9_SUCCESS 2000 later, and it is the span
 * that countdownNumber and countdownSweep run over, starting at P6_WAIT.
 */
private const val COUNTDOWN_MS = 2000f   // physical 2-second hold
/**
 * Duration of the cover slide in coverOpen, so the cover is fully open at 3400 + 820 = 4220.
 */
private const val COVER_MS = 820f
/**
 * Duration of the flip in flipAngle. The turn runs from 1200 to 2020, so it ends before the arrow
 * appears at P3_ARROW.
 */
private const val FLIP_MS = 820f
private const val P2_TURN = 1200f        // flip the controller over
private const val P3_ARROW = 2200f       // arrow plugs it in
private const val P4_COVER = 3400f
private const val P5_PRESS1 = 4400f      // single tap
private const val P6_WAIT = 5200f        // beat between the two taps
/**
 * Resolves to 8000. The two phase starts after it are shifted by the same 2000, so the later
 * phases keep their spacing.
 */
private const val P7_PRESS2 = 6000f + COUNTDOWN_MS // 2-second hold, live countdown
/**
 * Resolves to 8800. cardPresence starts fading the pair card in here.
 */
private const val P8_PAIR = 6800f + COUNTDOWN_MS
/**
 * Resolves to 9900. The card starts fading out here, and successPresence starts the check at
 * 10050, 150 later.
 */
private const val P9_SUCCESS = 7900f + COUNTDOWN_MS
/**
 * Each P2 press lands 140 after its phase start: 4540 = 4400 + 140 and 8140 = 8000 + 140.
 * pressPulse, rippleAlphaAt and rippleScaleAt all read these anchors.
 */
private const val PRESS1_AT = 4540f
private const val PRESS2_AT = 8140f
/**
 * Tap on the card's button, 540 after P8_PAIR. Its 560 ms ring ends at 9340 + 560 = 9900, the
 * moment P9_SUCCESS begins.
 */
private const val TAP_AT = 9340f
private const val SETTLE_MS = 800f
/**
 * Phase starts in ascending order. phaseIndex takes the last start that is not above the clock, so
 * t = 8500 gives index 6. The nine entries must match PHASE_COUNT and the caption branches.
 */
private val PHASE_STARTS = floatArrayOf(
    0f, P2_TURN, P3_ARROW, P4_COVER, P5_PRESS1, P6_WAIT, P7_PRESS2, P8_PAIR, P9_SUCCESS,
)

/**
 * Number of progress dots. It equals the size of PHASE_STARTS, so each phase index 0..8 lights
 * exactly one dot.
 */
private const val PHASE_COUNT = 9

/**
 * Public entry point. The deviceNoun default is read from resources during composition, and both
 * the last caption and the seventh step format it into their text. The caption and the dots appear
 * only in the animated branch; the reduced branch shows just the illustration and the steps.
 */
@Composable
fun PairingGuide(
    modifier: Modifier = Modifier,
    deviceNoun: String = stringResource(R.string.device_shade),
) {
    // When this value changes, the Column recomposes and switches branch. The infinite transition
    // exists only while the animated branch is in composition.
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
            // reduce = true makes every helper that takes it return its rest value. The remembered
            // lambda is the same instance on each recomposition, so it does not look like a new
            // progress source.
            PairingIllustration(zero, true, 2)
            Spacer(Modifier.height(22.dp))
            PairingSteps(deviceNoun)
        } else {
            // The transition keeps running while this branch is composed and is disposed when the
            // branch leaves composition, for example when reduced motion turns on.
            val transition = rememberInfiniteTransition(label = "pairing")
            // The duration is TOTAL, so one clock unit is one millisecond and the timeline
            // constants read as milliseconds.
            val clock = transition.animateFloat(
                initialValue = 0f,
                targetValue = TOTAL,
                animationSpec = infiniteRepeatable(
                    animation = tween(TOTAL.toInt(), easing = LinearEasing),
                ),
                label = "clock",
            )
            // Quantize to a phase index: keeps the caption/dots/countdown
            // from recomposing on every frame.
            val phase by remember { derivedStateOf { phaseIndex(clock.value) } }
            // Yields 2 until t = 6200 and 1 afterwards, then 2 again after the wrap.
            // derivedStateOf makes Countdown's Text recompose only on those switches.
            val count by remember { derivedStateOf { countdownNumber(clock.value) } }
            // A lambda rather than a Float, so clock.value is read inside graphicsLayer and
            // drawBehind blocks. The layers then update every frame without recomposing. It is
            // keyed on clock, so a new transition state gets a fresh lambda.
            val progress = remember(clock) { { clock.value } }

            PairingIllustration(progress, false, count)
            Spacer(Modifier.height(16.dp))
            // Phase 0..8 selects a caption. Index 8, from 9900 on, gets the paired caption with
            // deviceNoun.
            PairingCaption(phase, deviceNoun)
            Spacer(Modifier.height(12.dp))
            // Reads the same phase as the caption, so the lit dot and the caption always change
            // together.
            ProgressDots(phase)
            Spacer(Modifier.height(20.dp))
            PairingSteps(deviceNoun)
        }
    }
}

/**
 * Both control points have y = 1, so the output climbs steeply and then flattens near 1. Every
 * entrance driven by seg therefore decelerates into place.
 */
private val PairEase = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)

/**
 * Stacks, top-centred in a 292dp box, the remote, the arrow and countdown beside it, and the card
 * and success beat in the middle. Each child reads progress on its own, so only the helpers it
 * calls decide its timing.
 */
@Composable
private fun PairingIllustration(
    progress: () -> Float,
    reduce: Boolean,
    seconds: Int,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(292.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.verticalGradient(listOf(brandSurface, brandBg)))
            .border(1.dp, brandBorder, RoundedCornerShape(24.dp))
            .drawBehind {
                // Glow centred at 42% of the height with a radius of 62% of the width. On a
                // 360dp-wide box that radius is about 223dp, so the glow spills past the sides,
                // where the clip trims it.
                val center = Offset(size.width / 2f, size.height * 0.42f)
                val radius = size.width * 0.62f
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(gold.copy(alpha = 0.08f), Color.Transparent),
                        center,
                        radius,
                    ),
                    radius = radius,
                    center = center,
                )
            },
        contentAlignment = Alignment.TopCenter,
    ) {
        // ----- the remote: flips from its front to its back and floats gently -----
        Box(
            modifier = Modifier
                .padding(top = 24.dp)
                .size(118.dp, 238.dp)
                .graphicsLayer {
                    // A slow float.
                    translationY = bobValue(progress(), reduce) * 5.dp.toPx()
                    // loopFade times remoteDim. For example, at t = 190 with nothing overlaid the
                    // remote is at alpha 0.5.
                    alpha = loopFade(progress(), reduce) * remoteDim(progress(), reduce)
                },
            contentAlignment = Alignment.TopStart
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // The two faces below test this same angle with <= 90 and > 90, so for any
                        // angle exactly one face is opaque.
                        val a = flipAngle(progress(), reduce)
                        rotationY = a
                        // A touch of tilt mid-flip. 0 at the two faces.
                        rotationX = fsin(a * (PI.toFloat() / 180f)) * -4f
                        // Camera distance for the 3D flip.
                        cameraDistance = 16f * density
                    },
                contentAlignment = Alignment.TopStart
            ) {
                // front — while the flip angle is at most 90°
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // At exactly 90° the front still shows. rotationY leaves the card
                            // edge-on there, so the handover cannot be seen.
                            alpha = if (flipAngle(progress(), reduce) <= 90f) 1f else 0f
                        },
                    contentAlignment = Alignment.TopStart
                ) { RemoteFront() }
                // back — while the flip angle is past 90°
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Pre-rotates the back by 180°. Once the parent passes 90°, the two
                            // turns add up to 360°, so the back's text and layout read unmirrored.
                            rotationY = 180f
                            alpha = if (flipAngle(progress(), reduce) > 90f) 1f else 0f
                        },
                    contentAlignment = Alignment.TopStart
                ) { RemoteBack(progress, reduce) }
            }
        }

        // ----- pull arrow and countdown beside the remote -----
        PullArrow(
            progress, reduce,
            Modifier.align(Alignment.TopCenter).padding(top = 150.dp).offset(x = 72.dp)
        )

        // Shares its anchor with PullArrow: 148dp versus 150dp down, both 72dp right of centre.
        // arrowAlpha is 0 from 3540 and countdownAlpha is 0 before 5240, so the two never show
        // together.
        Countdown(
            progress, reduce, seconds,
            Modifier.align(Alignment.TopCenter).padding(top = 148.dp).offset(x = 72.dp)
        )

        // The card and the success beat share the centre. The card fades out over 9900–10160 while
        // the check fades in over 10050–10410, and the later child draws on top, giving a short
        // crossfade.
        PairCard(progress, reduce, Modifier.align(Alignment.Center))

        SuccessBeat(progress, reduce, Modifier.align(Alignment.Center))
    }
}

/**
 * Front face of a remote: a rounded gradient panel with a border, split into three zones
 * holding an upward chevron, a bar and a downward chevron.
 */
@Composable
private fun RemoteFront() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(20.dp))
            .background(Brush.linearGradient(listOf(BrandText, BrandTextSecondary)))
            .border(1.dp, BrandTextSecondary.copy(alpha = 0.6f), RoundedCornerShape(20.dp)),
    ) {
        // Faint dividers at one and two thirds of the height, with a symbol centred in each zone.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val seam = BrandBg.copy(alpha = 0.6f)
            val faint = BrandBg.copy(alpha = 0.12f)
            // Dividers stop 16dp short of each side.
            val pad = 16.dp.toPx()
            val topY = size.height / 3f
            // The chevrons are filled triangles 2·chev = 24dp wide and halfH = 7dp tall, centred
            // vertically on their zone's midpoint.
            val chev = 12.dp.toPx()
            val halfH = 7.dp.toPx()
            val stroke = 2.2f.dp.toPx()
            drawLine(faint, Offset(pad, topY), Offset(size.width - pad, topY), strokeWidth = 1.dp.toPx())
            drawLine(faint, Offset(pad, topY * 2f), Offset(size.width - pad, topY * 2f), strokeWidth = 1.dp.toPx())
            val center = size.width / 2f
            // Midpoint of the top third. topY·1.5 and topY·2.5 give the middle and bottom
            // midpoints, for example about 39.7, 119 and 198.3dp on the 238dp-tall face.
            val upMid = topY * 0.5f
            // Upward chevron in the top zone.
            val upPath = Path().apply {
                // Apex at the top and base below. The closed path is drawn with drawPath's default
                // fill.
                moveTo(center, upMid - halfH / 2f)
                lineTo(center - chev, upMid + halfH / 2f)
                lineTo(center + chev, upMid + halfH / 2f)
                close()
            }
            drawPath(upPath, seam)
            // Middle zone holds a round-capped bar as wide as the chevrons.
            drawLine(seam, Offset(center - chev, topY * 1.5f), Offset(center + chev, topY * 1.5f), strokeWidth = stroke, cap = StrokeCap.Round)
            // Downward chevron in the bottom zone.
            val downMid = topY * 2.5f
            val downPath = Path().apply {
                // Mirror of the upward chevron, with the apex at the bottom.
                moveTo(center, downMid + halfH / 2f)
                lineTo(center - chev, downMid - halfH / 2f)
                lineTo(center + chev, downMid - halfH / 2f)
                close()
            }
            drawPath(downPath, seam)
        }
    }
}

// Back of the remote: a gradient card with the battery bay, a P2 button with its
// ripple, and a cover that slides away and fades as the progress advances.
@Composable
private fun RemoteBack(progress: () -> Float, reduce: Boolean) {
    Box(
        Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(20.dp))
            .background(Brush.linearGradient(listOf(brandText, brandTextSecondary)))
            .border(1.dp, brandTextSecondary.copy(alpha = 0.6f), RoundedCornerShape(20.dp)),
    ) {
        Text(
            "D2700H",
            style = MaterialTheme.typography.labelSmall,
            color = brandBg.copy(alpha = 0.5f),
            letterSpacing = 2.sp,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 22.dp),
        )

        // A 104×92dp bay whose top sits 130dp down the 238dp back. At full open, the cover's 118dp
        // shift puts its top 10dp past the back's bottom edge, where the back's clip hides it.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp)
                .size(width = 104.dp, height = 92.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Brush.verticalGradient(listOf(brandTextSecondary, brandTextMuted)))
                    .border(1.dp, brandBg.copy(alpha = 0.16f), RoundedCornerShape(14.dp)),
            )
            Battery(Modifier.align(Alignment.TopCenter).padding(top = 8.dp))

            // This left button gets a constant 0, so it stays at rest. Only the right-hand button
            // below is animated.
            P2Button(
                { 0f },
                Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 5.dp, top = 13.dp)
                    .size(22.dp),
            )

            // Right-hand slot. Both presses share the expanding ring drawn under the animated
            // button.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 13.dp, end = 5.dp)
                    .size(22.dp),
                contentAlignment = Alignment.Center,
            ) {
                Canvas(
                    Modifier
                        .matchParentSize()
                        .graphicsLayer {
                            // Grows from 1 to 2.8 over the 560 ms after each press, for example
                            // 1.9 at 280 ms. Outside those windows the scale is 1 and the alpha is
                            // 0.
                            val s = p2RippleScale(progress())
                            scaleX = s; scaleY = s
                            alpha = p2RippleAlpha(progress(), reduce)
                        },
                ) {
                    // Inset 1dp from half the size, so the 1.5dp stroke, centred on the radius,
                    // stays inside the 22dp box at scale 1.
                    drawCircle(
                        color = goldLight,
                        radius = size.minDimension / 2f - 1.dp.toPx(),
                        style = Stroke(width = 1.5.dp.toPx()),
                    )
                }
                // Drawn after the ring. At rest the 11dp button covers the 10dp ring, so only the
                // part that grows past the edge shows.
                P2Button({ p2Press(progress(), reduce) }, Modifier.matchParentSize())
            }

            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "M",
                    style = MaterialTheme.typography.labelSmall,
                    color = brandBg.copy(alpha = 0.55f),
                    fontSize = 9.sp,
                )
                ClockGlyph(Modifier.size(13.dp))
            }

            // Last child, so it covers the battery and buttons until it slides away.
            Box(
                Modifier
                    .matchParentSize()
                    .graphicsLayer {
                        // With open = 0 there is no shift and alpha is 1. Alpha holds until open
                        // passes 0.62, then falls linearly: open 0.81 gives 0.5, and open 1 gives
                        // 0 with the full 118dp shift. Under reduce open is 1, so the bay shows
                        // uncovered.
                        val open = coverOpen(progress(), reduce)
                        translationY = 118.dp.toPx() * open
                        alpha = 1f - ((open - 0.62f) / 0.38f).coerceIn(0f, 1f)
                    }
                    .clip(RoundedCornerShape(14.dp))
                    .background(Brush.verticalGradient(listOf(brandText, brandTextSecondary)))
                    .border(1.dp, brandBg.copy(alpha = 0.18f), RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Three grip lines at 1/4, 2/4 and 3/4 of the 20dp height, inset 8dp at each end.
                Canvas(Modifier.size(width = 36.dp, height = 20.dp)) {
                    val stroke = brandBg.copy(alpha = 0.16f)
                    for (i in 1..3) {
                        val y = size.height * i / 4f
                        drawLine(
                            color = stroke,
                            start = Offset(8.dp.toPx(), y),
                            end = Offset(size.width - 8.dp.toPx(), y),
                            strokeWidth = 2.dp.toPx(),
                            cap = StrokeCap.Round,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun Battery(modifier: Modifier = Modifier) {
    // Round gradient slot with a centred plus mark, placed at the top of the bay.
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(Brush.radialGradient(listOf(brandText, brandTextMuted)))
            .border(1.5.dp, brandBg.copy(alpha = 0.22f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "+",
            color = brandBg.copy(alpha = 0.5f),
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/**
 * progress is a press amount from 0 to 1. At 1 the button shrinks to 92%, sinks 2dp and is covered
 * by an opaque goldLight fill; at 0 it sits at rest with no overlay.
 */
@Composable
private fun P2Button(progress: () -> Float, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .graphicsLayer {
                val p = progress()
                val s = 1f - 0.08f * p
                scaleX = s
                scaleY = s
                translationY = 2.dp.toPx() * p
            }
            .clip(CircleShape)
            .background(brandText)
            .drawBehind {
                val p = progress()
                // drawBehind follows background in the chain, so the overlay paints over the dark
                // fill but under the label. Nothing is drawn at 0.
                if (p > 0f) drawCircle(color = goldLight.copy(alpha = p))
            }
            .border(1.dp, brandBg.copy(alpha = 0.28f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "P2",
            color = brandBg.copy(alpha = 0.62f),
            fontSize = 8.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun ClockGlyph(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val stroke = brandBg.copy(alpha = 0.55f)
        val sw = 1.2.dp.toPx()
        val r = size.minDimension / 2f - 1.5.dp.toPx()
        // Centre shifted 1dp down, which leaves room above for the knob line that reaches 1.5dp
        // past the rim.
        val c = Offset(size.width / 2f, size.height / 2f + 1.dp.toPx())
        drawCircle(color = stroke, radius = r, center = c, style = Stroke(width = sw))
        // Hands pointing to 12:00 and 3:00.
        drawLine(stroke, c, Offset(c.x, c.y - r * 0.55f), strokeWidth = sw, cap = StrokeCap.Round)
        drawLine(stroke, c, Offset(c.x + r * 0.42f, c.y), strokeWidth = sw, cap = StrokeCap.Round)
        // Knob.
        drawLine(
            stroke,
            Offset(c.x, c.y - r - 1.5.dp.toPx()),
            Offset(c.x, c.y - r + 0.5.dp.toPx()),
            strokeWidth = 1.6.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}

// Drawing composables of the pairing guide: a pull arrow and a countdown ring.
@Composable
private fun PullArrow(progress: () -> Float, reduce: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(width = 26.dp, height = 60.dp)
            .graphicsLayer {
                alpha = arrowAlpha(progress(), reduce)
                // Offset is zero under reduce; otherwise it scales fsin((progress − 2200) / 300)
                // by 4dp, so the argument is 0 at progress 2200.
                translationY =
                    if (reduce) 0f
                    else fsin((progress() - P3_ARROW) / 300f) *
                        4.dp.toPx()
            }
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val cx = size.width / 2f
            val top = 4.dp.toPx()
            // The tip sits 6dp above the bottom, and the shaft starts 4dp from the top.
            val base = size.height - 6.dp.toPx()
            val head = 9.dp.toPx()
            val stroke = 2.4.dp.toPx()
            // Each head stroke starts head (9dp) above the tip and head to one side, so it meets
            // the shaft at 45°.
            val y = base - head

            // Shaft: top → base.
            drawLine(
                gold,
                start = Offset(cx, top),
                end = Offset(cx, base),
                strokeWidth = stroke,
                cap = StrokeCap.Round
            )
            // Arrowhead: two strokes from above and beside the tip down to it.
            drawLine(
                gold,
                start = Offset(cx - head, y),
                end = Offset(cx, base),
                strokeWidth = stroke,
                cap = StrokeCap.Round
            )
            drawLine(
                gold,
                start = Offset(cx + head, y),
                end = Offset(cx, base),
                strokeWidth = stroke,
                cap = StrokeCap.Round
            )
        }
    }
}

@Composable
private fun Countdown(progress: () -> Float, reduce: Boolean, seconds: Int, modifier: Modifier = Modifier) {
    // The digit comes from seconds, a composition input, while the ring's sweep is computed from
    // progress during drawing.
    Box(
        modifier.size(52.dp).graphicsLayer { alpha = countdownAlpha(progress(), reduce) },
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = 3.dp.toPx()
            // Shrinks the arc by one stroke width. The stroke is centred on the path, so otherwise
            // half of it would fall outside the 52dp box.
            val diameter = size.minDimension - stroke
            val topLeft = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f)
            // Dim full-circle track.
            drawArc(
                goldDark.copy(alpha = 0.3f),
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = topLeft,
                size = Size(diameter, diameter),
                style = Stroke(width = stroke, cap = StrokeCap.Round)
            )
            // Gold arc starting at 12 o'clock; its sweep follows the progress.
            drawArc(
                gold,
                startAngle = -90f,
                sweepAngle = countdownSweep(progress()),
                useCenter = false,
                topLeft = topLeft,
                size = Size(diameter, diameter),
                style = Stroke(width = stroke, cap = StrokeCap.Round)
            )
        }
        // Shows 2 and then 1 across the hold, as produced by countdownNumber.
        Text(seconds.toString(), color = goldLight, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun PairCard(progress: () -> Float, reduce: Boolean, modifier: Modifier = Modifier) {
    // Skeleton card for the pair phase. cardAlpha drives both the fade and a 10dp rise, so at
    // alpha 0.5 the card sits 5dp below its final spot.
    Box(
        modifier = modifier
            .width(188.dp)
            .graphicsLayer {
                val cardAlphaValue = cardAlpha(progress(), reduce); alpha = cardAlphaValue
                translationY = (1f - cardAlphaValue) * 10.dp.toPx()
            }
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.linearGradient(listOf(brandSurface2, brandSurface)))
            .border(1.dp, gold.copy(alpha = 0.22f), RoundedCornerShape(18.dp))
            .padding(18.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            // Skeleton: badge bar + two text lines + pair button.
            Box(Modifier.width(52.dp).height(7.dp).clip(CircleShape).background(gold.copy(alpha = 0.55f)))
            Box(Modifier.width(128.dp).height(11.dp).clip(RoundedCornerShape(4.dp)).background(brandText.copy(alpha = 0.82f)))
            Box(Modifier.width(96.dp).height(7.dp).clip(RoundedCornerShape(4.dp)).background(brandTextMuted.copy(alpha = 0.55f)))
            Spacer(modifier = Modifier.height(6.dp))

            // The Pair App button (skeleton).
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(38.dp)
                    .graphicsLayer {
                        // Shrinks the button to 96% at the tap pulse's peak, 110 ms after TAP_AT.
                        val scale = 1f - tapPress(progress()) * 0.04f; scaleX = scale; scaleY = scale
                    }
                    .clip(RoundedCornerShape(10.dp))
                    .background(Brush.linearGradient(listOf(goldLight, gold))),
                contentAlignment = Alignment.Center,
            ) {
                Text(stringResource(R.string.pair_app_button), color = onGold, style = MaterialTheme.typography.labelLarge)

                // Tap ring centred on the button.
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .graphicsLayer {
                            // The ring grows from 20dp to 56dp (scale 2.8) and fades from 0.8 to 0
                            // over the 560 ms after TAP_AT.
                            val ringScale = tapRingScale(progress()); scaleX = ringScale; scaleY = ringScale; alpha = tapRingAlpha(progress())
                        }
                        .clip(CircleShape)
                        .border(1.5.dp, brandText, CircleShape),
                )
            }
        }
    }
}

/** Caption for the current pairing step; the last caption formats [deviceNoun] into its text. */
@Composable
private fun PairingCaption(index: Int, deviceNoun: String) {
  val caption =
    when (index) {
      // Any index outside 0..7, including a negative one, falls through to the paired caption.
      0 -> stringResource(R.string.pair_cap_1)
      1 -> stringResource(R.string.pair_cap_2)
      2 -> stringResource(R.string.pair_cap_3)
      3 -> stringResource(R.string.pair_cap_4)
      4 -> stringResource(R.string.pair_cap_5)
      5 -> stringResource(R.string.pair_cap_6)
      6 -> stringResource(R.string.pair_cap_7)
      7 -> stringResource(R.string.pair_cap_8)
      else -> stringResource(R.string.pair_cap_9, deviceNoun)
    }
  // The fixed 46dp height keeps the dots and steps below in place whatever the caption's line
  // count.
  Box(modifier = Modifier.fillMaxWidth().height(46.dp), contentAlignment = Alignment.Center) {
    // Keyed on the caption text itself, so a phase change that yields the same string does not
    // fade. Each real change crossfades over 260 ms.
    Crossfade(
      targetState = caption,
      animationSpec = tween(260),
      label = "caption",
    ) { c ->
      Text(
        c,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }
}

// --- The glowing "paired" beat ------------------------------------------------

/** Success flourish: a pulsing gold glow behind a check mark in a circle, faded and scaled by [progress]. */
@Composable
private fun SuccessBeat(progress: () -> Float, reduce: Boolean, modifier: Modifier = Modifier) {
  Box(
    modifier =
      modifier.size(130.dp).graphicsLayer {
        val a = successAlpha(progress(), reduce)
        alpha = a
        // Grows from 84% to full size as it fades in, for example 0.92 at alpha 0.5.
        val s = 0.84f + 0.16f * a
        scaleX = s
        scaleY = s
      },
    contentAlignment = Alignment.Center,
  ) {
    Box(
      modifier =
        Modifier.matchParentSize().drawBehind {
          // Glow strength stays between 0.45 and 1, so the gold centre's alpha ranges from about
          // 0.1 to 0.22. Under reduce glowPulse is 1.
          val pulse = 0.45f + 0.55f * glowPulse(progress(), reduce)
          val r = size.minDimension / 2f
          drawCircle(
            brush =
              Brush.radialGradient(
                listOf(Gold.copy(alpha = 0.22f * pulse), Color.Transparent),
                center = center,
                radius = r,
              ),
            radius = r,
            center = center,
          )
        }
    )
    Box(
      modifier =
        Modifier.size(72.dp)
          .clip(CircleShape)
          .background(SuccessContainer)
          .border(1.5.dp, BrandOk, CircleShape),
      contentAlignment = Alignment.Center,
    ) {
      Canvas(modifier = Modifier.size(32.dp)) {
        val stroke = 3.dp.toPx()
        val s1 = Offset(size.width * 0.20f, size.height * 0.52f)
        val s2 = Offset(size.width * 0.43f, size.height * 0.74f)
        val s3 = Offset(size.width * 0.80f, size.height * 0.28f)
        drawLine(BrandOk, s1, s2, stroke, StrokeCap.Round)
        drawLine(BrandOk, s2, s3, stroke, StrokeCap.Round)
      }
    }
  }
}

/**
 * The active dot widens to 22dp in Gold, earlier dots turn GoldDark and later ones Neutral, each
 * change animated over 400 ms. When the loop wraps from 8 to 0, every dot but the first goes back
 * to Neutral at once. An index outside 0..8 lights none.
 */
@Composable
private fun ProgressDots(activeIndex: Int) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (i in 0 until PHASE_COUNT) {
            val isActive = i == activeIndex
            // animate*AsState inside the loop keeps its state per dot because PHASE_COUNT is
            // constant, so each call stays at the same position across recompositions.
            val width by animateDpAsState(
                targetValue = if (isActive) 22.dp else 6.dp,
                animationSpec = tween(400),
                label = "dotWidth",
            )
            val color by animateColorAsState(
                targetValue = when {
                    isActive -> Gold
                    i < activeIndex -> GoldDark
                    else -> Neutral
                },
                animationSpec = tween(400),
                label = "dotColor",
            )
            Box(
                modifier = Modifier
                    .height(6.dp)
                    .width(width)
                    .clip(CircleShape)
                    .background(color),
            )
        }
    }
}

/**
 * Builds seven rich-text steps and lists them with gold badges numbered 1 to 7. bold() styles the
 * lead part of steps 1–6, and the seventh step puts its emphasis in the middle.
 */
@Composable
private fun PairingSteps(deviceNoun: String) {
    val steps = listOf(
        bold(stringResource(R.string.pair_step_1)),
        bold(stringResource(R.string.pair_step_2), stringResource(R.string.pair_step_2_detail)),
        bold(stringResource(R.string.pair_step_3), stringResource(R.string.pair_step_3_detail)),
        bold(stringResource(R.string.pair_step_4)),
        bold(stringResource(R.string.pair_step_5)),
        bold(stringResource(R.string.pair_step_6), stringResource(R.string.pair_step_6_detail)),
        AnnotatedString.Builder().apply {
            // The device noun fills the prefix format string. The emphasized part is its own
            // resource, so prefix, emphasis and suffix must read as one sentence in every
            // language.
            append(stringResource(R.string.pair_step_7_prefix, deviceNoun))
            withStyle(SpanStyle(color = BrandText, fontWeight = FontWeight.SemiBold)) {
                append(stringResource(R.string.pair_step_7_emph))
            }
            append(stringResource(R.string.pair_step_7_suffix))
        }.toAnnotatedString(),
    )
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Badges count from 1 while the list index starts at 0.
        steps.forEachIndexed { index, step ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(Gold.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = (index + 1).toString(),
                        color = Gold,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Text(step, color = BrandTextSecondary, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

// Top-level helpers of the pairing guide: text styling, easing and timing
// curves, ripple and countdown math.

private fun phaseIndex(t: Float): Int =
    PHASE_STARTS.indexOfLast { t >= it }.coerceAtLeast(0)

/**
 * Only emphasis is styled. rest takes the surrounding Text's colour and weight, and an empty rest,
 * the default, adds nothing.
 */
private fun bold(emphasis: String, rest: String = ""): AnnotatedString = buildAnnotatedString {
    withStyle(SpanStyle(color = brandText, fontWeight = FontWeight.SemiBold)) { append(emphasis) }
    if (rest.isNotEmpty()) append(rest)
}

/** Maps t over [start, start+len] to 0..1 with an ease-out cubic. */
private fun seg(t: Float, start: Float, len: Float): Float {
    // Clamping makes seg 0 before start and 1 after start + len, so products such as seg(in)·(1 −
    // seg(out)) hold at 1 between the two windows. For example, seg(3810, 3400, 820) feeds x = 0.5
    // into PairEase.
    val x = ((t - start) / len).coerceIn(0f, 1f)
    return PairEase.transform(x)
}
/**
 * Radians, as kotlin.math.sin. PullArrow, bobValue and glowPulse feed it time divided by a
 * constant.
 */
private fun fsin(x: Float) = sin(x)

/**
 * 0° until 1200 and 180° from 2020 on. Under reduce the back is shown from the start.
 */
private fun flipAngle(t: Float, reduce: Boolean): Float = when {
    reduce -> 180f
    else -> 180f * seg(t, P2_TURN, FLIP_MS)
}

/**
 * 0 until 3400 and fully open from 4220. Under reduce it is 1, so the static frame shows the open
 * bay.
 */
private fun coverOpen(t: Float, reduce: Boolean): Float = when {
    reduce -> 1f
    else -> seg(t, P4_COVER, COVER_MS)
}

/**
 * Entry ramps linearly over the first 380 ms, so t = 190 gives 0.5. Exit starts at 10780 and its
 * 420 ms end exactly at TOTAL. Alpha is therefore 0 at both ends of the loop, and the wrap from
 * 11200 to 0 shows no jump.
 */
private fun loopFade(t: Float, reduce: Boolean): Float {
    if (reduce) return 1f
    val enter = (t / 380f).coerceIn(0f, 1f)
    val exit = ((t - 10780f) / 420f).coerceIn(0f, 1f)
    return enter * (1f - exit)
}

/**
 * Three full sine periods per loop. The sine is 0 at t = 0 and at t = TOTAL, so the bob joins up
 * across the wrap. The output is −1..1, and the caller scales it by 5dp.
 */
private fun bobValue(t: Float, reduce: Boolean): Float =
    if (reduce) 0f else fsin(t / TOTAL * (2f * PI.toFloat() * 3f))

/**
 * Ramps in over 8800–9120 and out over 9900–10160. Under reduce it is 0, so the card never shows.
 */
private fun cardPresence(t: Float, reduce: Boolean): Float =
    if (reduce) 0f else seg(t, P8_PAIR, 320f) * (1f - seg(t, P9_SUCCESS, 260f))

/**
 * Stays at 1 from 10410 until the wrap. successAlpha multiplies in loopFade, so the check fades
 * out with the remote at the end of the loop.
 */
private fun successPresence(t: Float, reduce: Boolean): Float =
    if (reduce) 0f else seg(t, 10050f, 360f)

/**
 * Takes the stronger of the two overlays. The card's share is pre-scaled by 0.92, so the card
 * alone leaves alpha 1 − 0.8464 = 0.1536, while the success beat alone leaves 0.08. Under reduce
 * both are 0 and the remote keeps alpha 1.
 */
private fun remoteDim(t: Float, reduce: Boolean): Float =
    1f - max(cardPresence(t, reduce) * 0.92f, successPresence(t, reduce)) * 0.92f

/**
 * Fades in over 2200–2460 and out over 3320–3540. Hidden under reduce.
 */
private fun arrowAlpha(t: Float, reduce: Boolean): Float = when {
    reduce -> 0f
    else -> seg(t, P3_ARROW, 260f) * (1f - seg(t, 3320f, 220f))
}

/**
 * Fades in over 5240–5500 and out over 7400–7700. Hidden under reduce.
 */
private fun countdownAlpha(t: Float, reduce: Boolean): Float = when {
    reduce -> 0f
    else -> seg(t, 5240f, 260f) * (1f - seg(t, 7400f, 300f))
}

/**
 * Same curve as cardPresence. PairCard also derives its 10dp rise from it.
 */
private fun cardAlpha(t: Float, reduce: Boolean): Float = cardPresence(t, reduce)
private fun successAlpha(t: Float, reduce: Boolean): Float =
    if (reduce) 0f else successPresence(t, reduce) * loopFade(t, reduce)

/**
 * Swings within 0..1 with a period of 2π·260 ≈ 1634 ms, which does not divide the loop. Its phase
 * jumps at the wrap, but successAlpha is already 0 there.
 */
private fun glowPulse(t: Float, reduce: Boolean): Float =
    if (reduce) 1f else 0.5f + 0.5f * fsin(t / 260f)

/**
 * Rises with FastOutSlowIn to 1 over the first 110 ms, then falls back over 190 ms, and is 0
 * outside [startAt, startAt + 300). For example, u = 110 gives the peak of 1, and u = 299 is close
 * to 0.
 */
private fun pressPulse(t: Float, startAt: Float): Float {
    val u = t - startAt
    if (u < 0f || u >= 300f) return 0f
    return if (u < 110f) FastOutSlowInEasing.transform(u / 110f)
    else 1f - FastOutSlowInEasing.transform((u - 110f) / 190f)
}

/**
 * The two windows, 4540–4840 and 8140–8440, never overlap, so max picks whichever one is active.
 */
private fun p2Press(t: Float, reduce: Boolean): Float =
    if (reduce) 0f else max(pressPulse(t, PRESS1_AT), pressPulse(t, PRESS2_AT))

/**
 * Ripple windows are 4540–5100 and 8140–8700. Hidden under reduce.
 */
private fun p2RippleAlpha(t: Float, reduce: Boolean): Float {
    if (reduce) return 0f
    return max(rippleAlphaAt(t, PRESS1_AT), rippleAlphaAt(t, PRESS2_AT))
}

/**
 * No reduce flag. Under reduce progress is always 0, which is before both windows, so this returns
 * 1.
 */
private fun p2RippleScale(t: Float): Float =
    max(rippleScaleAt(t, PRESS1_AT), rippleScaleAt(t, PRESS2_AT))

/**
 * The tap helpers reuse the P2 curves anchored at TAP_AT. They skip reduce because cardAlpha is 0
 * under it.
 */
private fun tapPress(t: Float): Float = pressPulse(t, TAP_AT)
private fun tapRingAlpha(t: Float): Float = rippleAlphaAt(t, TAP_AT)
private fun tapRingScale(t: Float): Float = rippleScaleAt(t, TAP_AT)

/**
 * r runs from 0 to 1 across 5200–7200, and left = ceil(2·(1 − r)). That gives 2 while r < 0.5,
 * before 6200, and 1 from there. At r = 1 ceil gives 0 and max lifts it to 1, so the digit never
 * reads 0.
 */
private fun countdownNumber(t: Float): Int {
    val r = ((t - P6_WAIT) / COUNTDOWN_MS).coerceIn(0f, 1f)
    val left = ceil((1f - r) * 2f).toInt()
    return max(1, left)
}

/**
 * The ring empties linearly: 360° up to 5200, 180° at 6200 and 0° from 7200. From 7200 the ring is
 * empty while the digit holds at 1.
 */
private fun countdownSweep(t: Float): Float {
    val r = ((t - P6_WAIT) / COUNTDOWN_MS).coerceIn(0f, 1f)
    return (1f - r) * 360f
}

/**
 * Alpha is 0.8 at the press and falls linearly to 0 at 560 ms, for example 0.4 at 280 ms.
 */
private fun rippleAlphaAt(t: Float, startAt: Float): Float {
    val u = t - startAt
    if (u < 0f || u >= 560f) return 0f
    return 0.8f * (1f - u / 560f)
}

/**
 * Scale 1 outside the window leaves an idle ring at its base size, and it nears 2.8 just before
 * 560 ms.
 */
private fun rippleScaleAt(t: Float, startAt: Float): Float {
    val u = t - startAt
    if (u < 0f || u >= 560f) return 1f
    return 1f + u / 560f * 1.8f
}
