/*
 * Draws an animated guide for pairing a roof remote: a card illustration, a caption for each step,
 * five progress dots and an optional numbered step list. Every visual is computed from one time
 * value in milliseconds on a 12,600 ms cycle. That time comes from an infinite linear transition,
 * from caller progress mapped through roofLiveTime, or is held at 1300 when reduced motion is on.
 * The timeline helpers at the end turn that time into angles, alphas, beat indices and countdown
 * numbers. The time is passed down as a lambda and read inside graphicsLayer and draw blocks, so
 * frames can redraw without recomposing, while the derived phase and count recompose only when
 * their integer values change.
 */
package si.caldetec.pergola.designsystem.component

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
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
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sin
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.interaction.rememberReducedMotion
import si.caldetec.pergola.designsystem.theme.BrandBg
import si.caldetec.pergola.designsystem.theme.BrandSurface2
import si.caldetec.pergola.designsystem.theme.BrandTextMuted
import si.caldetec.pergola.designsystem.theme.BrandTextSecondary
import si.caldetec.pergola.designsystem.theme.Gold
import si.caldetec.pergola.designsystem.theme.GoldDark
import si.caldetec.pergola.designsystem.theme.GoldLight
import si.caldetec.pergola.designsystem.theme.Neutral
import si.caldetec.pergola.designsystem.theme.brandBg
import si.caldetec.pergola.designsystem.theme.brandBorder
import si.caldetec.pergola.designsystem.theme.brandOk
import si.caldetec.pergola.designsystem.theme.brandSurface
import si.caldetec.pergola.designsystem.theme.brandSurface2
import si.caldetec.pergola.designsystem.theme.brandText
import si.caldetec.pergola.designsystem.theme.brandTextMuted
import si.caldetec.pergola.designsystem.theme.brandTextSecondary
import si.caldetec.pergola.designsystem.theme.gold
import si.caldetec.pergola.designsystem.theme.goldLight
import si.caldetec.pergola.designsystem.theme.neutral
import si.caldetec.pergola.designsystem.theme.onGold
import si.caldetec.pergola.designsystem.theme.successContainer

/**
 * Both control points have y = 1, so the curve climbs steeply and flattens out toward its end;
 * transform(0) is 0 and transform(1) is 1, which roofSegment relies on to hold its ends.
 */
private val RoofPairEase = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)

/**
 * Start of beat 2. The flip that starts at ROOF_TURN runs 450 ms and ends exactly here (700 + 450
 * = 1150), and the back marker fades in from here.
 */
private const val ROOF_CODE = 1150f
/**
 * End of beat 0. The power card fades out from here over 220 ms, and the panels start turning
 * over.
 */
private const val ROOF_TURN = 700f
/**
 * Start of beat 4. The success disc rises from here, and the final stop press releases over 160
 * ms.
 */
private const val ROOF_SUCCESS = 11_810f
/**
 * Start of beat 3. The panels turn back over 350 ms, so they face front again at 6730, which
 * equals ROOF_STOP_HOLD.
 */
private const val ROOF_STOP = 6_380f
/**
 * The first countdown runs from here for ROOF_HOLD_MS, reaching zero at 6300, just before
 * ROOF_STOP. Reduced motion freezes the illustration at this time.
 */
private const val ROOF_CODE_HOLD = 1_300f
/**
 * The second countdown runs from here to 11730, ending 80 ms before ROOF_SUCCESS.
 */
private const val ROOF_STOP_HOLD = 6_730f
private const val ROOF_HOLD_MS = 5_000f
/**
 * One full loop. roofFade fades everything out over its last 240 ms (12360 to 12600), so the
 * restart at 0 is hidden.
 */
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
    // Checked first, because the reduced branch bypasses every time source and shows no caption or
    // dots.
    val reduced = rememberReducedMotion()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (reduced) {
            // The held lambda is remembered once so RoofIllustration always gets the same stable
            // instance. With flipped = true, roofFlip returns 180 and the back face is the one
            // shown. The power, countdown, motor and success overlays all resolve to alpha 0.
            val held = remember { { ROOF_CODE_HOLD } }
            RoofIllustration(held, true, false, ROOF_PRESSES)
            if (showSteps) {
                Spacer(Modifier.height(22.dp))
                RoofPairingSteps()
            }
        } else {
            // Every child reads the time through this lambda rather than through a value, so reads
            // happen in draw and layer blocks.
            val t: () -> Float
            if (progress != null) {
                // Keyed on the progress lambda so a new source replaces the mapping. For example,
                // progress 0.25 maps to 3800 ms, which lands in beat 2 with a countdown of 3.
                t = remember(progress) { { roofLiveTime(progress()) } }
            } else {
                // Self-running mode: a linear 0 to 12600 ramp that restarts at 0, so all timeline
                // helpers see a plain looping clock.
                val loop = rememberInfiniteTransition(label = "roofPairing")
                val clock = loop.animateFloat(
                    initialValue = 0f,
                    targetValue = ROOF_TOTAL,
                    animationSpec = infiniteRepeatable(
                        animation = tween(ROOF_TOTAL.toInt(), easing = LinearEasing),
                    ),
                    label = "roofClock",
                )
                // Keeps the State object inside the lambda, so the value is read only where the
                // lambda is invoked, not during this composition.
                t = remember(clock) { { clock.value } }
            }
            // derivedStateOf recomposes readers only when the integer changes. Phase changes at
            // 700, 1150, 6380 and 11810 ms, not on every frame.
            val phase by remember(t) { derivedStateOf { roofPhase(t()) } }
            // Drops from 5 to 0 as each hold window elapses. For example, at 3800 ms, ceil(0.5 ×
            // 5) gives 3.
            val count by remember(t) { derivedStateOf { roofCount(t()) } }
            // The live flag is true only for caller-driven progress. It stops the idle breathing
            // and the power card, and turns the success disc into an on/off step.
            RoofIllustration(t, false, progress != null, count)
            Spacer(Modifier.height(16.dp))
            // The caller's caption is passed only in live mode. In the looping mode the beat's
            // built-in string is always used.
            RoofPairingCaption(
                phase,
                progress != null,
                caption.takeIf { progress != null },
            )
            Spacer(Modifier.height(12.dp))
            // Phase runs 0..4, matching the five dots.
            RoofProgressDots(phase)
            if (showSteps) {
                Spacer(Modifier.height(20.dp))
                RoofPairingSteps()
            }
        }
    }
}

// The roof illustration: a card with a gold glow, the flipping remote panels,
// and the overlaid beat, countdown, motor and success elements.
@Composable
private fun RoofIllustration(time: () -> Float, flipped: Boolean, live: Boolean, countdown: Int) {
    // A 292 dp card whose soft gold glow sits at 42% of its height, with a radius of 62% of its
    // width, drawn behind the content.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(292.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.verticalGradient(listOf(brandSurface, brandBg)))
            .border(1.dp, brandBorder, RoundedCornerShape(24.dp))
            .drawBehind {
                // Height-relative center puts the glow behind the panels, which start 24 dp from
                // the top.
                val c = Offset(size.width / 2f, size.height * 0.42f)
                val r = size.width * 0.62f
                drawCircle(
                    Brush.radialGradient(listOf(gold.copy(alpha = 0.08f), gold.copy(alpha = 0f)), center = c, radius = r),
                    radius = r,
                    center = c,
                )
            },
        contentAlignment = Alignment.TopCenter,
    ) {
        // the roof panels: top-aligned; gentle breathing while idle, fades out on success
        Box(
            modifier = Modifier
                .padding(top = 24.dp)
                .size(width = 112.dp, height = 238.dp)
                .graphicsLayer {
                    val t = time()
                    // t / 12600 × 6π gives three full sine cycles per loop, so the offset is 0
                    // both at 0 and at 12600 and the loop joins without a jump.
                    val phase = t / ROOF_TOTAL * 6f * PI.toFloat()
                    // Breathes ±3 dp only in the looping mode. Live and reduced modes keep the
                    // panels still.
                    translationY = if (flipped || live) 0f else roofSin(phase) * 3.dp.toPx()
                    val s = roofSuccess(t, flipped, live)
                    // At full success s = 1, so the panels drop to 8% alpha behind the check disc.
                    // The roofFade factor also fades them in and out at the loop edges.
                    alpha = roofFade(t, flipped, live) * (1f - 0.92f * s)
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // 3D flip box (the panels themselves rotate, like a physical remote)
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // The angle goes 0 → 180 between 700 and 1150 ms, then back to 0 between
                        // 6380 and 6730 ms. When flipped is set it stays at 180.
                        val flip = roofFlip(time(), flipped)
                        rotationY = flip
                        // Adds a tilt that peaks at −4° when the turn passes 90° (sin = 1) and is
                        // zero when either face is flat.
                        rotationX = -4f * roofSin(flip * PI.toFloat() / 180f)
                        // A larger camera distance scaled by density keeps the Y rotation from
                        // looking strongly distorted on dense screens.
                        cameraDistance = 16f * density
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // The front is shown up to 90° and hidden past it, so the face turned away never
                // draws mirrored.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = if (roofFlip(time(), flipped) <= 90f) 1f else 0f },
                    contentAlignment = Alignment.TopStart,
                ) { RoofRemoteFront(time, flipped) }
                // Pre-rotating the back by 180° cancels the parent's 180° at the end of the flip,
                // so its text reads the right way round. The strict > 90 test makes exactly one
                // face visible at every angle.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            rotationY = 180f
                            alpha = if (roofFlip(time(), flipped) > 90f) 1f else 0f
                        },
                    contentAlignment = Alignment.TopStart,
                ) { RoofRemoteBack(time, flipped) }
            }
        }

        // power beat, centered on the card
        RoofPowerBeat(time, flipped, live, Modifier.align(Alignment.Center))

        // LED countdown and motor, placed to the right of the panels
        RoofCountdown(time, flipped, countdown, Modifier.align(Alignment.TopCenter).padding(top = 98.dp).offset(x = 94.dp))
        // Shares the 94 dp offset with the countdown so the two stack in one column. The 58 dp
        // motor's left edge sits 94 − 29 = 65 dp from center, which clears the 56 dp half-width of
        // the panels.
        RoofMotor(time, flipped, Modifier.align(Alignment.TopCenter).padding(top = 170.dp).offset(x = 94.dp))

        // Placed last so the success disc draws over the panels, which are dimmed to 8% at the
        // same moment.
        RoofSuccessBeat(time, flipped, live, Modifier.align(Alignment.Center))
    }
}

/**
 * Front face of the remote: a gradient body with a center ring that lights up during the stop
 * press, up and down arrow triangles, three faint divider lines, and the ON/OFF pills along the
 * bottom.
 */
@Composable
private fun RoofRemoteFront(time: () -> Float, flipped: Boolean) {
    val face = Brush.linearGradient(listOf(brandText, brandTextSecondary))
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(20.dp))
            .background(face)
            .border(1.dp, brandTextSecondary.copy(alpha = 0.6f), RoundedCornerShape(20.dp)),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val c = brandBg.copy(alpha = 0.6f)
            val cx = size.width / 2f
            val gateCenter = Offset(cx, 100.dp.toPx())
            // When flipped the press level stays at 0 and time is never called, so the glow
            // and ring are invisible.
            val gateP = if (flipped) 0f else roofStopPress(time())
            // The halo and outer ring scale their alpha by gateP, so they appear only from 6650 ms
            // and are gone after the success release.
            drawCircle(gold.copy(alpha = 0.24f * gateP), radius = 26.dp.toPx(), center = gateCenter)
            drawCircle(
                goldLight.copy(alpha = gateP),
                radius = 22.dp.toPx(),
                center = gateCenter,
                style = Stroke(1.5.dp.toPx()),
            )
            // The inner ring shrinks from a 10 dp to a 9 dp radius at full press, giving a small
            // pushed-in look.
            drawCircle(
                c,
                radius = (10f - gateP).dp.toPx(),
                center = gateCenter,
                style = Stroke(2.2.dp.toPx()),
            )
            // Up and down arrow triangles
            for (up in listOf(true, false)) {
                // For the up arrow, the tip is at 45 − 7 = 38 dp and the base at 52 dp. The down
                // arrow mirrors this, with the tip at 162 dp and the base at 148 dp.
                val ay = (if (up) 45 else 155).dp.toPx()
                val so = 7.dp.toPx() * (if (up) -1f else 1f)
                val path = Path()
                path.moveTo(cx, ay + so)
                val baseY = ay - so
                path.lineTo(cx - 11.dp.toPx(), baseY)
                path.lineTo(11.dp.toPx() + cx, baseY)
                path.close()
                drawPath(path, c)
            }
            // The dividers sit between the arrows and the center ring, inset 16 dp from each side.
            for (yr in listOf(72.dp, 128.dp, 182.dp)) {
                val ry = yr.toPx()
                drawLine(brandBg.copy(alpha = .12f), Offset(16.dp.toPx(), ry), Offset(size.width - 16.dp.toPx(), ry), strokeWidth = 1.dp.toPx())
            }
        }
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            RoofLightPill(true)
            RoofLightPill(false)
        }
    }
}

@Composable
private fun roofDots(phase: Int, total: Int, modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "dots")
    val pulse by transition.animateFloat(
        initialValue = 1f, targetValue = 1.4f,
        animationSpec = infiniteRepeatable(tween(480), RepeatMode.Reverse),
        label = "dot-pulse",
    )
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(total) { i ->
            val isPhase = i < phase
            val scale = if (isPhase) 1f else pulse
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .graphicsLayer { scaleX = scale; scaleY = scale }
                    .clip(CircleShape)
                    .background(if (isPhase) brandText else brandTextSecondary),
            )
        }
    }
}

// Small pill-shaped ON/OFF indicator for a roof light; a bulb icon is drawn when the light is on.
@Composable
private fun RoofLightPill(isOn: Boolean) {
    // The colors use the fixed BrandBg constant rather than the themed brandBg, so the pill does
    // not follow the theme values used elsewhere on the face.
    Row(
        modifier = Modifier
            .size(width = 43.dp, height = 23.dp)
            .clip(CircleShape)
            .background(BrandBg.copy(alpha = 0.09f))
            .border(1.dp, BrandBg.copy(alpha = 0.18f), CircleShape),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isOn) {
            // The bulb is a ring at 36% height with a stem from 61% to 83% of the 11 dp canvas.
            Canvas(modifier = Modifier.size(11.dp)) {
                val tint = BrandBg.copy(alpha = 0.6f)
                val bulbCenter = Offset(size.width / 2.0f, size.height * 0.36f)
                drawCircle(tint, size.width * 0.25f, bulbCenter, style = Stroke(1.dp.toPx()))
                drawLine(tint, Offset(bulbCenter.x, size.height * 0.61f), Offset(bulbCenter.x, size.height * 0.83f), 2.dp.toPx(), cap = StrokeCap.Round)
            }
        }
        val s = if (isOn) "ON" else "OFF"
        Text(text = s, color = BrandBg.copy(alpha = 0.62f), fontSize = 8.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Back panel of the roof remote: gradient body, model label and the animated gold marker.
@Composable
private fun RoofRemoteBack(time: () -> Float, flipped: Boolean) {
    Box(
        Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(20.dp))
            .background(
                Brush.linearGradient(listOf(brandText, brandTextSecondary)),
            )
            .border(1.dp, brandTextSecondary.copy(alpha = 0.6f), RoundedCornerShape(20.dp)),
    ) {
        // A fixed model label, not taken from string resources.
        Text(
            "HC-PM02",
            color = brandBg.copy(alpha = 0.5f),
            style = MaterialTheme.typography.labelSmall,
            letterSpacing = 2.sp,
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 22.dp),
        )
        Canvas(Modifier.fillMaxSize()) {
            val cx = size.width / 2f
            val cy = 109.dp.toPx()
            val center = Offset(cx, cy)
            // The dial is three layers: a 33 dp faint disc, a 29 dp radial-gradient disc and a 29
            // dp outline. A 12 dp cross is drawn over it.
            drawCircle(brandBg.copy(alpha = 0.18f), 33.dp.toPx(), center)
            drawCircle(
                Brush.radialGradient(listOf(brandText, brandTextMuted), center, 29.dp.toPx()),
                29.dp.toPx(),
                center,
            )
            drawCircle(brandBg.copy(alpha = 0.22f), 29.dp.toPx(), center, style = Stroke(1.5.dp.toPx()))

            val lw = 1.5.dp.toPx()
            val cross = brandBg.copy(alpha = 0.5f)
            val a = 6.dp.toPx()
            drawLine(cross, center - Offset(a, 0f), center + Offset(a, 0f), lw, StrokeCap.Round)
            drawLine(cross, center - Offset(0f, a), center + Offset(0f, a), lw, StrokeCap.Round)

            // The lower dot that the animated arm points at. Its rings are drawn every frame,
            // whether or not the marker is shown.
            val dotC = Offset(cx, 210.dp.toPx())
            drawCircle(brandTextMuted, 6.dp.toPx(), dotC)
            drawCircle(brandBg, 3.dp.toPx(), dotC)
            drawCircle(brandBg.copy(alpha = 0.25f), 7.dp.toPx(), dotC, style = Stroke(1.dp.toPx()))

            // time is read here, at draw time, not when the remote is composed.
            val p = time()
            // Fully shown when flipped is set; otherwise fades in at 1150 and out from 6380.
            val markerAlpha = if (flipped) 1f else roofSegment(p, ROOF_CODE, 150f) * (1f - roofSegment(p, ROOF_STOP, 100f))
            // Draws only from 1150 up to 6480, which is the 6380 fade-out start plus its 100
            // length, so nothing is drawn outside that window unless flipped is set.
            if (flipped || (p >= ROOF_CODE && p < 6480f)) {
                // The gold halo and ring around the dot share markerAlpha, so they fade together
                // with the arm.
                drawCircle(gold.copy(alpha = markerAlpha * 0.22f), 15.dp.toPx(), dotC)
                drawCircle(goldLight.copy(alpha = markerAlpha), 11.dp.toPx(), dotC, style = Stroke(1.5.dp.toPx()))
                // The arm tip slides down onto the dot as markerAlpha rises: at 0 it sits 26dp
                // above, at 0.5 it sits 13dp above, and at 1 it rests on the dot.
                val armTip = dotC - Offset(0f, 26.dp.toPx() * (1f - markerAlpha))
                // The ball end sits 24 dp left of and 47 dp above the tip, so the arm moves as one
                // piece as the tip slides.
                val ball = armTip - Offset(24.dp.toPx(), 47.dp.toPx())
                val arm = Path().apply {
                    moveTo(armTip.x, armTip.y)
                    lineTo(ball.x - 1.dp.toPx(), ball.y)
                    lineTo(ball.x + 2.dp.toPx(), ball.y - 1.dp.toPx())
                    close()
                }
                // A thin triangle from the tip to the ball gives the arm a tapered body, with a
                // gold highlight line and a gold ball on top.
                drawPath(arm, brandBg.copy(alpha = 0.8f))
                drawLine(
                    goldLight,
                    ball,
                    armTip - Offset(2.dp.toPx(), 4.dp.toPx()),
                    0.8.dp.toPx(),
                    StrokeCap.Round,
                )
                drawCircle(gold, 3.dp.toPx(), ball)
            }
        }
    }
}

// Power beat card: a plug beside a switch track whose knob slides from OFF to ON,
// with the OFF and ON labels in the bottom end corner.
@Composable
private fun RoofPowerBeat(time: () -> Float, flipped: Boolean, live: Boolean, modifier: Modifier) {
    Box(
        modifier = modifier
            .width(164.dp)
            .height(104.dp)
            .graphicsLayer {
                // Visible only when neither flag is set; fades out after the 700 ms mark.
                alpha = if (!flipped && !live) {
                    // The fade-out completes at 920 ms. Multiplying by roofFade also fades the
                    // card in over the first 100 ms of each loop.
                    roofFade(time(), false, false) * (1f - roofSegment(time(), ROOF_TURN, 220f))
                } else {
                    0f
                }
            }
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.linearGradient(colors = listOf(brandSurface2, brandSurface)))
            .border(1.dp, gold.copy(alpha = 0.22f), RoundedCornerShape(18.dp)),
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // As an example of the switch values below: at 0 ms switchOn is 1; by 240 ms it is 0
            // and the knob sits at the track start; by 540 ms it is 1 again.
            val t = time()
            // Switch position: 1 = ON, drops to OFF, then returns to ON.
            val switchOn = 1f - roofSegment(t, 140f, 100f) + roofSegment(t, 420f, 120f)

            // Plug with two prongs and a cable.
            val plug = Offset(35.dp.toPx(), 44.dp.toPx())
            // The two prongs sit 6 dp either side of the plug center, running from 15 dp to 3 dp
            // above it. The plug body is a 12 dp-thick rounded line, with a 26 dp cable hanging
            // below.
            drawLine(
                brandTextSecondary,
                plug - Offset(6.dp.toPx(), 15.dp.toPx()),
                plug - Offset(6.dp.toPx(), 3.dp.toPx()),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
            drawLine(
                brandTextSecondary,
                plug + Offset(6.dp.toPx(), -15.dp.toPx()),
                plug + Offset(6.dp.toPx(), -3.dp.toPx()),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
            drawLine(
                brandTextSecondary,
                plug - Offset(9.dp.toPx(), 0f),
                plug + Offset(9.dp.toPx(), 0f),
                strokeWidth = 12.dp.toPx(),
                cap = StrokeCap.Round,
            )
            drawLine(
                brandTextMuted,
                plug,
                plug + Offset(0f, 26.dp.toPx()),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )

            // Switch track, tinted gold as it turns on.
            val trackStart = Offset(82.dp.toPx(), 48.dp.toPx())
            val trackEnd = Offset(132.dp.toPx(), trackStart.y)
            drawLine(neutral, trackStart, trackEnd, strokeWidth = 28.dp.toPx(), cap = StrokeCap.Round)
            // The gold overlay's alpha follows switchOn over the neutral track, so the track looks
            // gold when ON and grey when OFF.
            drawLine(
                gold.copy(alpha = switchOn),
                trackStart,
                trackEnd,
                strokeWidth = 28.dp.toPx(),
                cap = StrokeCap.Round,
            )

            // Knob with its power mark.
            val knob = Offset(trackStart.x + (trackEnd.x - trackStart.x) * switchOn, trackStart.y)
            drawCircle(brandText, radius = 10.dp.toPx(), center = knob)
            // The power mark on the knob fades with the same switchOn value.
            drawLine(
                onGold.copy(alpha = switchOn),
                knob - Offset(0f, 4.dp.toPx()),
                knob + Offset(0f, 4.dp.toPx()),
                strokeWidth = 1.5.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
        // Static labels. Only the drawn knob shows the state; the labels do not change.
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 21.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Text("OFF", color = brandTextMuted, fontSize = 9.sp)
            Text("ON", color = goldLight, fontSize = 9.sp)
        }
    }
}

/**
 * A ring countdown shown only inside the two hold windows, unless dismissed. The gold arc shrinks
 * clockwise from the top as the window elapses, and the number comes from the caller, not from
 * time.
 */
@Composable
private fun RoofCountdown(
    time: () -> Float,
    dismissed: Boolean,
    seconds: Int,
    modifier: Modifier,
) {
    Box(
        modifier = modifier
            .size(52.dp)
            .graphicsLayer { alpha = if (!dismissed && roofHolding(time())) 1f else 0f },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val thick = 3.dp.toPx()
            // Subtracting the stroke width keeps the stroke inside the 52 dp box. The ring
            // diameter becomes 49 dp, inset 1.5 dp on each side.
            val d = size.minDimension - thick
            val tl = Offset((size.width - d) / 2f, (size.height - d) / 2f)
            drawArc(
                color = GoldDark.copy(alpha = 0.30f),
                startAngle = -90f, sweepAngle = 360f, useCenter = false,
                topLeft = tl, size = Size(d, d),
                style = Stroke(width = thick, cap = StrokeCap.Round),
            )
            // Sweep is 360 × remaining. At 3800 ms it is 180°, and between 6380 and 6730 ms it is
            // back to a full circle ready for the second count.
            drawArc(
                color = Gold,
                startAngle = -90f, sweepAngle = 360f * roofRemaining(time()), useCenter = false,
                topLeft = tl, size = Size(d, d),
                style = Stroke(width = thick, cap = StrokeCap.Round),
            )
        }
        Text(
            text = seconds.toString(),
            color = GoldLight,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/**
 * A motor shape with three signal arcs pulsing outward. It is visible only during the first hold
 * window (1300 to 6380 ms) and hidden when dismissed.
 */
@Composable
private fun RoofMotor(time: () -> Float, dismissed: Boolean, modifier: Modifier) {
    Canvas(
        modifier
            .size(width = 58.dp, height = 48.dp)
            .graphicsLayer {
                val t = time()
                // Alpha is set in the layer, so the canvas keeps drawing but shows nothing outside
                // the window.
                alpha = if (!dismissed && t >= ROOF_CODE_HOLD && t < ROOF_STOP) 1f else 0f
            },
    ) {
        val t = time()
        val sh = 7.dp.toPx()
        val c = Offset(17.dp.toPx(), size.height / 2f)
        drawLine(BrandTextMuted, c - Offset(sh, 0f), c + Offset(sh, 0f), strokeWidth = 21.dp.toPx(), cap = StrokeCap.Round)
        drawCircle(BrandSurface2, radius = sh, center = c)
        drawCircle(GoldLight, radius = 3.dp.toPx(), center = c)
        drawLine(BrandTextSecondary, c - Offset(16.dp.toPx(), 0f), c - Offset(9.dp.toPx(), 0f), strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
        // Three staggered signal arcs that fade out as they cycle
        for (i in 0 until 3) {
            // u is the fractional part, always in 0..1, so each arc cycles every 850 ms. Arcs are
            // staggered by 0.18 of a cycle. For example, arc 0 at 1725 ms has u = 0.5 and alpha
            // 0.425.
            val u = (((t - ROOF_CODE_HOLD) / 850f) - 0.18f * i).let { it - floor(it) }
            // Radii of 15, 21 and 27 dp, so later arcs sit further out.
            val radius = (15f + 6f * i).dp.toPx()
            drawArc(
                color = Gold.copy(alpha = 0.85f * (1f - u)),
                startAngle = -55f, sweepAngle = 110f, useCenter = false,
                topLeft = Offset(c.x - radius, c.y - radius), size = Size(radius * 2f, radius * 2f),
                style = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round),
            )
        }
    }
}

/** Success beat: a pulsing gold glow behind a confirmation disc with a check mark.
 *  While live the glow stays at full strength. */
@Composable
private fun RoofSuccessBeat(t: () -> Float, flipped: Boolean, live: Boolean, modifier: Modifier) {
    Box(modifier.size(130.dp)
        .graphicsLayer {
            // p is 0 when flipped. In live mode it jumps to 1 at 11810 ms; otherwise it eases up
            // over 300 ms. The disc also grows from 84% to 100% scale.
            val p = roofSuccess(t(), flipped, live)
            alpha = p * roofFade(t(), flipped, live)
            val s = 0.84f + 0.16f * p
            scaleX = s; scaleY = s
        },
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.matchParentSize().drawBehind {
            // With roofSin in -1..1, bloom swings between 0.45 and 1. While live it is held at 1.
            val bloom = if (live) 1f else 0.45f + 0.55f * (0.5f + 0.5f * roofSin(t() / 260f))
            val r = size.minDimension / 2f
            drawCircle(Brush.radialGradient(
                listOf(gold.copy(alpha = 0.22f * bloom), gold.copy(alpha = 0f)),
                center = center, radius = r), r, center)
        })
        Box(Modifier.size(72.dp).clip(CircleShape).background(successContainer)
            .border(1.5.dp, brandOk, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The check is two strokes meeting at the lower point b, drawn inside a 32 dp canvas
            // on the 72 dp disc.
            Canvas(Modifier.size(32.dp)) {
                val a = Offset(size.width * 0.2f, size.height * 0.52f)
                val b = Offset(size.width * 0.43f, size.height * 0.74f)
                val c = Offset(size.width * 0.8f, size.height * 0.28f)
                drawLine(brandOk, a, b, 3.dp.toPx(), StrokeCap.Round)
                drawLine(brandOk, b, c, 3.dp.toPx(), StrokeCap.Round)
            }
        }
    }
}

/** Crossfading caption for the current beat; [liveLabel] overrides the built-in text. */
@Composable
private fun RoofPairingCaption(beat: Int, live: Boolean, liveLabel: String? = null) {
    // liveLabel takes precedence over everything. Otherwise beats 2 and 3 pick live or looping
    // strings, and any beat index above 3 falls to the success text.
    val text = liveLabel ?: when (beat) {
        0 -> stringResource(R.string.roofpair_cap_power)
        1 -> stringResource(R.string.roofpair_cap_flip)
        2 -> if (live) stringResource(R.string.roofpair_live_sending) else stringResource(R.string.roofpair_cap_codekey)
        3 -> if (live) stringResource(R.string.roofpair_live_confirming) else stringResource(R.string.roofpair_cap_stop)
        else -> stringResource(R.string.roofpair_cap_success)
    }
    Box(
        modifier = Modifier.fillMaxWidth().height(46.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Crossfade is keyed on the string, so an unchanged caption does not re-animate. The
        // polite live region lets accessibility services announce each new caption.
        Crossfade(targetState = text, animationSpec = tween(260), label = "roofCaption") { msg ->
            Text(
                text = msg,
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
    }
}

// --- Layout pieces ---

@Composable
private fun RoofProgressDots(activeIndex: Int) {
    // Five dots for beats 0..4. The active dot widens to 22 dp in gold, earlier dots turn GoldDark
    // and later ones stay Neutral. Each dot animates its width and color over 400 ms.
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        for (dotIndex in 0..4) {
            val width by animateDpAsState(
                targetValue = if (dotIndex == activeIndex) 22.dp else 6.dp,
                animationSpec = tween(400),
                label = "roofDotWidth"
            )
            val dotColor by animateColorAsState(
                targetValue = if (dotIndex == activeIndex) Gold else if (dotIndex < activeIndex) GoldDark else Neutral,
                animationSpec = tween(400),
                label = "roofDotColor"
            )
            Box(
                modifier = Modifier.height(6.dp).width(width).clip(CircleShape)
                    .background(dotColor)
            )
        }
    }
}

/**
 * Four numbered instructions read from string resources, each with a small gold circular badge
 * holding its 1-based number.
 */
@Composable
private fun RoofPairingSteps() {
    val list = listOf(
        stringResource(R.string.roofpair_step_1),
        stringResource(R.string.roofpair_step_2),
        stringResource(R.string.roofpair_step_3),
        stringResource(R.string.roofpair_step_4)
    )
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        list.forEachIndexed { index, step ->
            val stepNumber = index + 1
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier.size(22.dp).clip(CircleShape)
                        .background(Gold.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stepNumber.toString(),
                        color = Gold,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = step,
                    style = MaterialTheme.typography.bodyMedium,
                    color = BrandTextSecondary
                )
            }
        }
    }
}

/**
 * Wraps the Double-based sin for Float callers.
 */
private fun roofSin(x: Float): Float {
    return sin(x.toDouble()).toFloat()
}

// Eased progress (0..1) of a segment that begins at [start] and lasts [duration].
private fun roofSegment(t: Float, start: Float, duration: Float): Float {
    // Clamping before easing makes the result 0 before start and 1 after start + duration. For
    // example, roofSegment(810, 700, 220) eases 0.5, while 600 gives 0 and 1000 gives 1. All
    // callers pass positive durations.
    return RoofPairEase.transform(((t - start) / duration).coerceIn(0.0f, 1.0f))
}

// Flip angle in degrees: turns over early in the loop and back near its end, or stays flipped.
private fun roofFlip(t: Float, holdFlipped: Boolean): Float {
    // Example: at 925 ms the flip-in is about halfway through its easing; at 6000 ms it is 180; at
    // 6730 ms it is 0. holdFlipped skips the timeline and stays at 180.
    var angle = 180.0f
    if (!holdFlipped) {
        val flipIn = roofSegment(t, ROOF_TURN, 450.0f) * 180.0f
        angle = (1.0f - roofSegment(t, ROOF_STOP, 350.0f)) * flipIn
    }
    return angle
}

/** Number of countdown steps. */
private const val ROOF_PRESSES = 5

/** Length of the stop press ramp. */
private const val ROOF_PRESS_PULSE = 80f

/**
 * Measures from 1300 before ROOF_STOP and from 6730 after it. The clamp keeps the result at 1
 * before a window starts (for example, 6500 ms gives 1) and at 0 after it ends.
 */
private fun roofRemaining(t: Float): Float =
    1f - ((t - if (t < ROOF_STOP) ROOF_CODE_HOLD else ROOF_STOP_HOLD) / ROOF_HOLD_MS).coerceIn(0f, 1f)

/**
 * ceil makes the number drop only when a full fifth has passed. Remaining 1 shows 5, remaining 0.5
 * shows 3, and exactly 0 shows 0.
 */
private fun roofCount(t: Float): Int =
    ceil(roofRemaining(t) * ROOF_PRESSES).toInt().coerceIn(0, ROOF_PRESSES)

/** The deliberate, visible final press on the stop dot. */
private fun roofStopPress(t: Float): Float =
    roofSegment(t, 6650f, ROOF_PRESS_PULSE) * (1f - roofSegment(t, ROOF_SUCCESS, 160f))

/**
 * paused forces 0, live is a step at 11810 ms, and the looping mode eases over 300 ms.
 */
private fun roofSuccess(t: Float, paused: Boolean, live: Boolean): Float =
    if (paused) 0f else if (live) (if (t >= ROOF_SUCCESS) 1f else 0f) else roofSegment(t, ROOF_SUCCESS, 300f)

/**
 * Fades in over the first 100 ms and out from 12360 to 12600 ms. For example, 50 ms gives 0.5 and
 * 12480 ms gives 0.5. Live and reduced modes never fade.
 */
private fun roofFade(t: Float, paused: Boolean, live: Boolean): Float {
    if (paused || live) return 1f
    val fadeIn = (t / 100f).coerceIn(0f, 1f)
    return (1f - ((t - 12360f) / 240f).coerceIn(0f, 1f)) * fadeIn
}

/** Maps user progress onto the running cycle without replaying the fade-out. */
private fun roofLiveTime(progress: Float): Float {
    // NaN becomes 0, so it maps to 1300 ms, the start of the first hold.
    val safeProgress = if (progress.isNaN()) 0f else progress.coerceIn(0f, 1f)
    return when {
        // 12110 is past ROOF_SUCCESS but before the 12360 fade-out, so full progress shows success
        // fully visible.
        safeProgress >= 1f -> 12110f
        // The first half of progress spans the first 5000 ms hold. For example, 0.25 gives 1300 +
        // 2500 = 3800. The second half starts at 6730, so 0.75 gives 9230. The power and flip
        // beats are never shown in live mode.
        safeProgress < 0.5f -> ROOF_CODE_HOLD + safeProgress / 0.5f * ROOF_HOLD_MS
        else -> ROOF_STOP_HOLD + (safeProgress - 0.5f) / 0.5f * ROOF_HOLD_MS
    }
}

/** True during either of the two hold windows. */
private fun roofHolding(t: Float): Boolean =
    t >= ROOF_CODE_HOLD && t < ROOF_STOP || t >= ROOF_STOP_HOLD && t < ROOF_SUCCESS

/**
 * Maps time to the five beats at 700, 1150, 6380 and 11810 ms. For example, 3800 ms gives 2 and
 * 9230 ms gives 3.
 */
private fun roofPhase(t: Float): Int =
    when {
        t < ROOF_TURN -> 0
        t < ROOF_CODE -> 1
        t < ROOF_STOP -> 2
        t < ROOF_SUCCESS -> 3
        else -> 4
    }
