package si.caldetec.pergola.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import si.caldetec.pergola.designsystem.theme.brandBg
import si.caldetec.pergola.designsystem.theme.brandBorder
import si.caldetec.pergola.designsystem.theme.brandSurface
import si.caldetec.pergola.designsystem.theme.gold

// The roof illustration: a card with a gold glow, the flipping remote panels,
// and the overlaid beat, countdown, motor and success elements.
@Composable
private fun RoofIllustration(time: () -> Float, flipped: Boolean, live: Boolean, countdown: Int) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(292.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.verticalGradient(listOf(brandSurface, brandBg)))
            .border(1.dp, brandBorder, RoundedCornerShape(24.dp))
            .drawBehind {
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
                    // 6π per 12600 units of t gives three full breathing cycles per 12600; at t =
                    // 4200 the phase is 2π, one full cycle.
                    val phase = t / 12600f * 6f * PI.toFloat()
                    // The panels bob up to 3dp while idle and hold still once flipped or live.
                    translationY = if (flipped || live) 0f else roofSin(phase) * 3.dp.toPx()
                    val s = roofSuccess(t, flipped, live)
                    // At full success (s = 1) the panel alpha is scaled to 0.08, so the panels
                    // stay faintly visible.
                    alpha = roofFade(t, flipped, live) * (1f - 0.92f * s)
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // 3D flip box (the panels themselves rotate, like a physical remote)
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        val flip = roofFlip(time(), flipped)
                        rotationY = flip
                        // Degrees become radians, so the -4° tilt peaks near the 90° edge-on point
                        // and is zero at 0° and 180°.
                        rotationX = -4f * roofSin(flip * PI.toFloat() / 180f)
                        // Scaling by density keeps the perspective depth the same on every screen.
                        cameraDistance = 16f * density
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // The front shows up to and including 90°; past that only the back is drawn.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = if (roofFlip(time(), flipped) <= 90f) 1f else 0f },
                    contentAlignment = Alignment.TopStart,
                ) { RoofRemoteFront(time, flipped) }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // The back is pre-turned 180° so it reads unmirrored once the parent
                            // reaches 180°.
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
        RoofMotor(time, flipped, Modifier.align(Alignment.TopCenter).padding(top = 170.dp).offset(x = 94.dp))

        // This is placed last so the success beat draws above every other element.
        RoofSuccessBeat(time, flipped, live, Modifier.align(Alignment.Center))
    }
}
