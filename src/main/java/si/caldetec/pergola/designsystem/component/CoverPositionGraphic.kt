/*
 * Draws a cover's estimated coverage as an animated picture on a fixed-height canvas, with a
 * one-line caption beneath it. The nullable percentage becomes an open fraction that is animated
 * over 400 ms, and the canvas reads that animated value to size the slats or the membrane. A null
 * percentage means no estimate: only the empty frame is drawn and the caption says the position is
 * unknown. The device class decides which shape is drawn, while the movement only changes the
 * caption text.
 */
package si.caldetec.pergola.designsystem.component

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.theme.brandBorder
import si.caldetec.pergola.designsystem.theme.brandTextMuted
import si.caldetec.pergola.designsystem.theme.gold
import si.caldetec.pergola.designsystem.theme.goldDark
import si.caldetec.pergola.designsystem.theme.goldLight
import si.caldetec.pergola.domain.model.CoverMovement
import si.caldetec.pergola.domain.model.DeviceClass

/**
 * Physical illustration, not a measurement.
 *
 * Roof awnings are drawn as a row of tilted slats whose thickness follows
 * the animated position, other covers as a gradient membrane inside a
 * rounded frame. Shapes are gold when highlighted and muted otherwise.
 */
@Composable
fun CoverPositionGraphic(
    deviceClass: DeviceClass,
    coveredPercent: Int?,
    movement: CoverMovement,
    modifier: Modifier = Modifier,
    highlighted: Boolean = true,
) {
    // A null percentage means there is no estimate, and this flag gates both the shape inside the
    // frame and the caption.
    val hasEstimate = coveredPercent != null
    // The value is clamped to 0..100 before dividing, so 30 gives 0.7, 130 gives 0, and -20 gives
    // 1. A null value counts as 0 covered, so the animation sits at fully open and a later
    // estimate animates in from there.
    val openFraction = ((100 - (coveredPercent ?: 0)).coerceIn(0, 100)) / 100f
    val animatedOpen by animateFloatAsState(
        targetValue = openFraction,
        animationSpec = tween(durationMillis = 400),
        label = "coverage",
    )
    // Every class other than roof awning takes the membrane branch below.
    val isRoof = deviceClass == DeviceClass.ROOF_AWNING

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(88.dp),
        ) {
            // These dp sizes are converted to pixels with the canvas density, so the margins keep
            // their size across screens.
            val stroke = 1.5.dp.toPx()
            val padH = 2.dp.toPx()
            val width = size.width
            val height = size.height
            val framePad = 2.dp.toPx()
            val frameColor = brandBorder

            if (isRoof) {
                // The roof frame loses padH here and framePad again in its size, so its right and
                // bottom edges sit inside the canvas.
                val roofW = width - padH
                val roofH = height - padH
                val frameH = roofH - framePad
                drawRoundRect(
                    color = frameColor,
                    topLeft = Offset(padH, padH),
                    size = Size(roofW - framePad, frameH),
                    cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx()),
                    style = Stroke(width = stroke),
                )
                // Without an estimate the roof shows only its frame.
                if (hasEstimate) {
                    val covered = 1f - animatedOpen
                    // Slat thickness shrinks as coverage grows: covered 0 gives 0.85 of a band and
                    // covered 1 gives 0.30. With a frame 80 px high, each band is 16 px, so slats
                    // run from 13.6 px down to 4.8 px.
                    val slumping = 0.85f - covered * 0.55f
                    val bandH = frameH / 5f
                    val slatThickness = bandH * slumping
                    val barH = 7.dp.toPx()
                    val inset = 10.dp.toPx()
                    // Each of the five slats is centred in one of five equal bands; for example,
                    // idx 0 sits at a tenth of the frame height.
                    repeat(5) { idx ->
                        val y = padH + frameH * (idx + 0.5f) / 5f
                        // Slats alternate gold and light gold. When the graphic is not
                        // highlighted, all of them are muted.
                        val colour = when {
                            !highlighted -> brandTextMuted
                            idx % 2 == 0 -> gold
                            else -> goldLight
                        }
                        // The end point is barH lower than the start, so each slat tilts down to
                        // the right. The stroke width never goes below 1.5 dp, however thin the
                        // slat computes.
                        drawLine(
                            color = colour,
                            start = Offset(padH + inset, y - barH / 2f),
                            end = Offset(width - padH - inset, y + barH / 2f),
                            strokeWidth = maxOf(slatThickness, 1.5.dp.toPx()),
                            cap = StrokeCap.Round,
                        )
                    }
                }
            } else {
                // The frame is drawn before the estimate check so that it still shows when the
                // position is unknown.
                val frameW = width - padH - framePad
                val frameH = height - padH - framePad
                drawRoundRect(
                    color = frameColor,
                    topLeft = Offset(padH, padH),
                    size = Size(frameW, frameH),
                    cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx()),
                    style = Stroke(width = stroke),
                )
                // This returns only from the canvas lambda; the caption below is still shown.
                if (!hasEstimate) return@Canvas

                // The membrane covers the covered fraction; below half a pixel it is skipped.
                val membraneH = frameH * (1f - animatedOpen)
                if (membraneH > 0.5f) {
                    val pad = 4.dp.toPx()
                    val left = padH + pad
                    val right = width - padH - pad
                    val top = padH + pad
                    // The top inset is subtracted from the membrane height and floored at zero.
                    // For example, with a frame 80 px high, half covered, and a 4 px pad, the fill
                    // is 36 px.
                    val fill = (membraneH - pad).coerceAtLeast(0f)
                    val bottom = top + fill
                    drawRoundRect(
                        brush = Brush.verticalGradient(
                            colors = if (highlighted) {
                                listOf(gold, goldLight)
                            } else {
                                listOf(brandTextMuted, brandTextMuted)
                            },
                            startY = top,
                            endY = bottom,
                        ),
                        topLeft = Offset(left, top),
                        size = Size(right - left, fill),
                        cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()),
                    )
                    val segments = 5
                    // Four lines split the membrane into five equal segments. When the fill is
                    // zero, every y equals bottom, so no line is drawn.
                    repeat(segments - 1) { i ->
                        val y = top + fill * (i + 1) / segments
                        if (y < bottom) {
                            drawLine(
                                color = goldDark.copy(alpha = 0.5f),
                                start = Offset(left, y),
                                end = Offset(right, y),
                                strokeWidth = 1.dp.toPx(),
                            )
                        }
                    }
                    // A thick rounded line marks the membrane's lower edge, where its coverage
                    // currently ends.
                    drawLine(
                        color = if (highlighted) gold else brandTextMuted,
                        start = Offset(left, bottom),
                        end = Offset(right, bottom),
                        strokeWidth = 3.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }
            }
        }

        // The caption is always muted, whatever the value of highlighted.
        Text(
            text = when {
                !hasEstimate -> stringResource(R.string.position_unknown)
                // Only opening and closing add a status after the middle dot; any other movement
                // shows just the percentage. The fallback to 0 never applies here, because
                // hasEstimate already ensured the value is not null.
                movement == CoverMovement.OPENING ->
                    stringResource(R.string.cover_estimated_format, coveredPercent ?: 0) +
                        " · " + stringResource(R.string.status_opening)
                movement == CoverMovement.CLOSING ->
                    stringResource(R.string.cover_estimated_format, coveredPercent ?: 0) +
                        " · " + stringResource(R.string.status_closing)
                else -> stringResource(R.string.cover_estimated_format, coveredPercent ?: 0)
            },
            modifier = Modifier.padding(top = 8.dp),
            color = brandTextMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
