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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import si.caldetec.pergola.designsystem.theme.brandBg
import si.caldetec.pergola.designsystem.theme.brandBorder
import si.caldetec.pergola.designsystem.theme.brandSurface
import si.caldetec.pergola.designsystem.theme.gold

/**
 * Progress is passed as a lambda and read only inside graphicsLayer and draw blocks, so each
 * animation frame updates layers without recomposing.
 */
@Composable
private fun PairingIllustration(
    progress: () -> Float,
    reverse: Boolean,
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
                // The glow sits at 42% of the height, with a radius of 62% of the width; at 360px
                // wide that is about 223px, wider than half the card.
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
                    translationY = bobValue(progress(), reverse) * 5.dp.toPx()
                    // Two factors multiplied, so either at 0 hides the remote.
                    alpha = loopFade(progress(), reverse) * remoteDim(progress(), reverse)
                },
            contentAlignment = Alignment.TopStart
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Read once so the Y turn and the tilt use the same angle.
                        val a = flipAngle(progress(), reverse)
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
                            // The front and back tests are complementary, so exactly one face
                            // shows at any angle; at exactly 90° the front is the one kept.
                            alpha = if (flipAngle(progress(), reverse) <= 90f) 1f else 0f
                        },
                    contentAlignment = Alignment.TopStart
                ) { RemoteFront() }
                // back — while the flip angle is past 90°
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Pre-turned half a turn so that, once the parent has rotated past
                            // 90°, the two turns cancel and the back reads the right way round
                            // instead of mirrored.
                            rotationY = 180f
                            alpha = if (flipAngle(progress(), reverse) > 90f) 1f else 0f
                        },
                    contentAlignment = Alignment.TopStart
                ) { RemoteBack(progress, reverse) }
            }
        }

        // ----- pull arrow and countdown beside the remote -----
        PullArrow(
            progress, reverse,
            Modifier.align(Alignment.TopCenter).padding(top = 150.dp).offset(x = 72.dp)
        )

        Countdown(
            progress, reverse, seconds,
            Modifier.align(Alignment.TopCenter).padding(top = 148.dp).offset(x = 72.dp)
        )

        // Declared after the remote, so these layers draw on top of it.
        PairCard(progress, reverse, Modifier.align(Alignment.Center))

        SuccessBeat(progress, reverse, Modifier.align(Alignment.Center))
    }
}
