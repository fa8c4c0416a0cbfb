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
import si.caldetec.pergola.designsystem.theme.goldDark
import si.caldetec.pergola.designsystem.theme.goldLight
import si.caldetec.pergola.designsystem.theme.gold

// Drawing composables of the pairing guide: a pull arrow and a countdown ring.
@Composable
private fun PullArrow(progress: () -> Float, settled: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(width = 26.dp, height = 60.dp)
            .graphicsLayer {
                // Reading progress() inside graphicsLayer keeps frame-by-frame changes in the
                // layer phase, so they do not recompose this Box.
                alpha = arrowAlpha(progress(), settled)
                // Offset is zero once settled; otherwise it scales fsin((progress − 2200) / 300)
                // by 4dp, so the argument is 0 at progress 2200.
                translationY =
                    if (settled) 0f
                    else fsin((progress() - 2200f) / 300f) *
                        4.dp.toPx()
            }
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val cx = size.width / 2f
            val top = 4.dp.toPx()
            val base = size.height - 6.dp.toPx()
            // In the 26×60dp box the shaft runs from y=4dp to 54dp, and the head strokes start at
            // y=45dp, x=4dp and 22dp, inside the bounds.
            val head = 9.dp.toPx()
            val stroke = 2.4.dp.toPx()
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
private fun Countdown(progress: () -> Float, settled: Boolean, seconds: Int, modifier: Modifier = Modifier) {
    // The layer alpha fades the ring and the number together.
    Box(
        modifier.size(52.dp).graphicsLayer { alpha = countdownAlpha(progress(), settled) },
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = 3.dp.toPx()
            // The stroke is centred on the arc path, so subtracting its width keeps it inside the
            // canvas: at 52dp the diameter is 49dp with 1.5dp margins.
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
        // Drawn after the Canvas, so the number sits on top of the ring.
        Text(seconds.toString(), color = goldLight, style = MaterialTheme.typography.titleMedium)
    }
}
