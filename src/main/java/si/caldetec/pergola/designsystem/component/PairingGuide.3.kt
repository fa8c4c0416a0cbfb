package si.caldetec.pergola.designsystem.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.theme.BrandBg
import si.caldetec.pergola.designsystem.theme.BrandText
import si.caldetec.pergola.designsystem.theme.BrandTextSecondary

/**
 * Front face of a remote: a rounded gradient panel with a border, split into three zones
 * holding an upward chevron, a bar and a downward chevron.
 */
@Composable
private fun RemoteFront() {
    // The clip and the border share one 20dp shape, so the gradient and its outline both follow
    // the same rounded corners.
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
            val pad = 16.dp.toPx()
            // The height is split into thirds, and each symbol sits at the middle of its zone
            // (0.5, 1.5 and 2.5 thirds). For a height of 300px, the dividers fall at 100 and 200
            // and the symbols at 50, 150 and 250.
            val topY = size.height / 3f
            val chev = 12.dp.toPx()
            val halfH = 7.dp.toPx()
            val stroke = 2.2f.dp.toPx()
            drawLine(faint, Offset(pad, topY), Offset(size.width - pad, topY), strokeWidth = 1.dp.toPx())
            drawLine(faint, Offset(pad, topY * 2f), Offset(size.width - pad, topY * 2f), strokeWidth = 1.dp.toPx())
            val center = size.width / 2f
            val upMid = topY * 0.5f
            // Upward chevron in the top zone.
            val upPath = Path().apply {
                // The triangle is filled, 24dp wide (2 × chev) and 7dp tall, and centred
                // vertically on upMid.
                moveTo(center, upMid - halfH / 2f)
                lineTo(center - chev, upMid + halfH / 2f)
                lineTo(center + chev, upMid + halfH / 2f)
                close()
            }
            drawPath(upPath, seam)
            // Round caps extend the bar past each end by half the stroke width.
            drawLine(seam, Offset(center - chev, topY * 1.5f), Offset(center + chev, topY * 1.5f), strokeWidth = stroke, cap = StrokeCap.Round)
            // Downward chevron in the bottom zone.
            val downMid = topY * 2.5f
            val downPath = Path().apply {
                // This mirrors the upward triangle, with the apex below the base.
                moveTo(center, downMid + halfH / 2f)
                lineTo(center - chev, downMid - halfH / 2f)
                lineTo(center + chev, downMid - halfH / 2f)
                close()
            }
            drawPath(downPath, seam)
        }
    }
}
