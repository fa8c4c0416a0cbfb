package si.caldetec.pergola.designsystem.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.theme.amber
import si.caldetec.pergola.designsystem.theme.brandBorder
import si.caldetec.pergola.designsystem.theme.brandSurface2
import si.caldetec.pergola.designsystem.theme.brandTextMuted
import si.caldetec.pergola.designsystem.theme.iconRest
import si.caldetec.pergola.domain.model.DeviceClass

/**
 * Device-class-aware line glyphs, drawn on a 24-unit grid and scaled into the canvas.
 * Three glyph families: [DeviceClass.SHADE] (also used for [DeviceClass.UNKNOWN]),
 * [DeviceClass.ROOF_AWNING] and [DeviceClass.LIGHT] (a ceiling-bar spot row).
 * The rounded tile's corner radius scales with the icon size.
 */
@Composable
fun DeviceGlyph(
    deviceClass: DeviceClass,
    modifier: Modifier = Modifier,
    color: Color = PergolaIcons.tint(deviceClass),
    strokeWidth: Dp = 1.8.dp,
) {
    Canvas(modifier) { drawDeviceGlyph(deviceClass, color, strokeWidth.toPx()) }
}

/**
 * A tile with a rounded border and background, holding a glyph sized to 55% of the tile.
 */
@Composable
fun DeviceIcon(
    deviceClass: DeviceClass,
    modifier: Modifier = Modifier,
    available: Boolean = true,
    position: Int? = null,
    // Light-class devices draw their spot-row glyph in amber when on.
    // Shade / awning glyphs keep the neutral icon-rest tint either way.
    isOn: Boolean = false,
    size: Dp = 44.dp,
) {
    // The corner radius is 28% of the tile, e.g. 12.32dp at the default 44dp.
    val tile = size * 0.28f
    // An unavailable icon is muted even when on; amber applies only to an available LIGHT that
    // is on.
    val tint =
        when {
            !available -> brandTextMuted
            deviceClass == DeviceClass.LIGHT && isOn -> amber
            else -> iconRest
        }
    Box(
        modifier =
            modifier
                .size(size)
                .clip(RoundedCornerShape(tile))
                .background(brandSurface2)
                .border(BorderStroke(1.dp, brandBorder), RoundedCornerShape(tile)),
        contentAlignment = Alignment.Center,
    ) {
        // Fixed 1.8dp stroke on every glyph — the glyph scales with the tile, the line does not.
        DeviceGlyph(deviceClass, Modifier.size(size * 0.55f), tint)
    }
}

private fun DrawScope.drawDeviceGlyph(
    deviceClass: DeviceClass,
    color: Color,
    strokePx: Float,
) {
    // One grid unit is the shorter side over 24, so the glyph stays square. ox and oy center it in
    // a non-square canvas, e.g. 40×30 px gives u = 1.25, ox = 5, oy = 0.
    val u = size.minDimension / 24f
    val ox = (size.width - 24f * u) / 2f
    val oy = (size.height - 24f * u) / 2f
    fun pt(
        x: Float,
        y: Float,
    ) = Offset(ox + x * u, oy + y * u)
    // strokePx is already in pixels and is never multiplied by u, so line weight does not grow with
    // the canvas.
    val stroke = Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    when (deviceClass) {
        DeviceClass.SHADE, DeviceClass.UNKNOWN -> {
            // Pergola drop-arm awning: hood rail, arm drops, demi arm, stretched fabric, water drop.
            drawRoundRect(
                color,
                topLeft = pt(3.2f, 3.0f),
                size = Size(17.6f * u, 2.6f * u),
                cornerRadius = CornerRadius(1.1f * u),
            )
            drawLine(color, pt(6f, 5.8f), pt(6f, 16.8f), strokeWidth = strokePx, cap = StrokeCap.Round)
            drawLine(color, pt(18f, 5.8f), pt(18f, 16.8f), strokeWidth = strokePx, cap = StrokeCap.Round)
            drawLine(color, pt(6f, 9.8f), pt(18f, 9.8f), strokeWidth = strokePx, cap = StrokeCap.Round)
            drawLine(color, pt(6f, 13.3f), pt(18f, 13.3f), strokeWidth = strokePx, cap = StrokeCap.Round)
            // The fabric edge is drawn 1.4× heavier so it reads as the awning's lower edge.
            drawLine(color, pt(5.4f, 16.9f), pt(18.6f, 16.9f), strokeWidth = strokePx * 1.4f, cap = StrokeCap.Round)
            drawLine(color, pt(12f, 17.2f), pt(12f, 19f), strokeWidth = strokePx, cap = StrokeCap.Round)
            drawCircle(color, radius = 0.95f * u, center = pt(12f, 19.9f))
        }
        DeviceClass.ROOF_AWNING -> {
            // An outline only, unlike the filled hood rail of the shade glyph.
            drawRoundRect(color, topLeft = pt(3.5f, 4.5f), size = Size(17f * u, 15f * u), cornerRadius = CornerRadius(1.4f * u), style = stroke)
            repeat(4) { i ->
                val y = 7.4f + i * 3f
                // Each slat drops one unit across its width. The four slats sit at y 7.4, 10.4,
                // 13.4 and 16.4.
                drawLine(color, pt(6f, y + 0.5f), pt(18f, y - 0.5f), strokeWidth = strokePx, cap = StrokeCap.Round)
            }
        }
        DeviceClass.LIGHT -> {
            // Ceiling-rail spot row: bar with downlights and three rays.
            drawRoundRect(color, topLeft = pt(3.4f, 6.6f), size = Size(17.2f * u, 4.4f * u), cornerRadius = CornerRadius(2f * u), style = stroke)
            // The spots sit 3.8 units apart at x 6.3 to 17.7, centered on the bar at x 12.
            repeat(4) { i -> drawCircle(color, radius = 0.95f * u, center = pt(6.3f + i * 3.8f, 8.8f)) }
            drawLine(color, pt(8f, 12.4f), pt(7.3f, 15.4f), strokeWidth = strokePx, cap = StrokeCap.Round)
            drawLine(color, pt(12f, 12.6f), pt(12f, 15.8f), strokeWidth = strokePx, cap = StrokeCap.Round)
            drawLine(color, pt(16f, 12.4f), pt(16.7f, 15.4f), strokeWidth = strokePx, cap = StrokeCap.Round)
        }
    }
}
