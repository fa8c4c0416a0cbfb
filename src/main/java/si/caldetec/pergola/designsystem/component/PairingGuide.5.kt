package si.caldetec.pergola.designsystem.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import si.caldetec.pergola.designsystem.theme.brandBg
import si.caldetec.pergola.designsystem.theme.brandText
import si.caldetec.pergola.designsystem.theme.brandTextMuted
import si.caldetec.pergola.designsystem.theme.goldLight

@Composable
private fun Battery(modifier: Modifier = Modifier) {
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

@Composable
private fun P2Button(progress: () -> Float, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .graphicsLayer {
                // Reading progress inside the layer block means a change only updates the layer
                // and skips recomposition. Progress is taken as 0 to 1.
                val p = progress()
                // At p = 1 the button shrinks to 92% and moves 2dp down, so it looks pressed.
                val s = 1f - 0.08f * p
                scaleX = s
                scaleY = s
                translationY = 2.dp.toPx() * p
            }
            .clip(CircleShape)
            .background(brandText)
            .drawBehind {
                val p = progress()
                // This draws after the background and inside the circle clip, and at p = 0 nothing
                // is drawn. At p = 1 the gold fully covers the base colour.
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
        // Insetting by 1.5dp keeps the 1.2dp stroke inside the canvas.
        val r = size.minDimension / 2f - 1.5.dp.toPx()
        // The centre sits 1dp low to make room for the knob. In a square canvas the knob top ends
        // 1dp below the edge, and its 0.8dp round cap still fits.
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
