package si.caldetec.pergola.designsystem.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.math.floor
import si.caldetec.pergola.designsystem.theme.BrandSurface2
import si.caldetec.pergola.designsystem.theme.BrandTextMuted
import si.caldetec.pergola.designsystem.theme.BrandTextSecondary
import si.caldetec.pergola.designsystem.theme.Gold
import si.caldetec.pergola.designsystem.theme.GoldDark
import si.caldetec.pergola.designsystem.theme.GoldLight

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
            // The stroke is centred on the path, so the diameter loses one stroke width to stay
            // inside the box. A 52 dp box with 3 dp gives 49 dp, inset 1.5 dp.
            val d = size.minDimension - thick
            val tl = Offset((size.width - d) / 2f, (size.height - d) / 2f)
            // Faint full ring is drawn first so the progress arc paints over it.
            drawArc(
                color = GoldDark.copy(alpha = 0.30f),
                startAngle = -90f, sweepAngle = 360f, useCenter = false,
                topLeft = tl, size = Size(d, d),
                style = Stroke(width = thick, cap = StrokeCap.Round),
            )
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

@Composable
private fun RoofMotor(time: () -> Float, dismissed: Boolean, modifier: Modifier) {
    Canvas(
        modifier
            .size(width = 58.dp, height = 48.dp)
            .graphicsLayer {
                val t = time()
                // Visible only inside the window [1300, 6380). The arc phase below counts from the
                // same 1300 start.
                alpha = if (!dismissed && t >= 1300f && t < 6380f) 1f else 0f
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
            // Fractional part keeps u in [0, 1) even before 1300, where the quotient is negative.
            // Each arc is 0.18 of an 850-unit cycle behind the previous one: at t = 1725 the
            // quotient is 0.5, giving u = 0.5, 0.32 and 0.14.
            val u = (((t - 1300f) / 850f) - 0.18f * i).let { it - floor(it) }
            // Radii are 15, 21 and 27 dp.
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
