package si.caldetec.pergola.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import si.caldetec.pergola.designsystem.theme.brandBg
import si.caldetec.pergola.designsystem.theme.brandText
import si.caldetec.pergola.designsystem.theme.brandTextMuted
import si.caldetec.pergola.designsystem.theme.brandTextSecondary
import si.caldetec.pergola.designsystem.theme.goldLight

// Back of the remote: a gradient card with the battery bay, a P2 button with its
// ripple, and a cover that slides away and fades as the progress advances.
@Composable
private fun RemoteBack(progress: () -> Float, alternate: Boolean) {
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

            // This left button never shows a press, because its lambda always returns 0.
            P2Button(
                { 0f },
                Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 5.dp, top = 13.dp)
                    .size(22.dp),
            )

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
                            // Progress is read inside the layer block, so its changes update only
                            // this layer instead of recomposing the remote.
                            val s = p2RippleScale(progress())
                            scaleX = s; scaleY = s
                            alpha = p2RippleAlpha(progress(), alternate)
                        },
                ) {
                    // The 1dp inset is more than half the 1.5dp stroke, so at scale 1 the ring
                    // stays inside the canvas.
                    drawCircle(
                        color = goldLight,
                        radius = size.minDimension / 2f - 1.dp.toPx(),
                        style = Stroke(width = 1.5.dp.toPx()),
                    )
                }
                // Placed after the ripple canvas so the button draws on top and the ring shows
                // only around its edge.
                P2Button({ p2Press(progress(), alternate) }, Modifier.matchParentSize())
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

            // Declared last so the cover draws over the battery, buttons and labels. graphicsLayer
            // comes before clip and background, so the shape and fill move with the translation.
            Box(
                Modifier
                    .matchParentSize()
                    .graphicsLayer {
                        val open = coverOpen(progress(), alternate)
                        // At open = 1 the cover moves 118dp down, more than the 92dp bay height,
                        // so it leaves the bay fully.
                        translationY = 118.dp.toPx() * open
                        // The cover stays opaque until open passes 0.62, then fades linearly to
                        // clear at open = 1; for example, open = 0.81 gives (0.19 / 0.38) = 0.5,
                        // so alpha is 0.5.
                        alpha = 1f - ((open - 0.62f) / 0.38f).coerceIn(0f, 1f)
                    }
                    .clip(RoundedCornerShape(14.dp))
                    .background(Brush.verticalGradient(listOf(brandText, brandTextSecondary)))
                    .border(1.dp, brandBg.copy(alpha = 0.18f), RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Canvas(Modifier.size(width = 36.dp, height = 20.dp)) {
                    val stroke = brandBg.copy(alpha = 0.16f)
                    for (i in 1..3) {
                        // Ridges sit at 1/4, 2/4 and 3/4 of the height, which is 5, 10 and 15dp
                        // for the 20dp canvas, and each is 20dp long after the 8dp insets.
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
