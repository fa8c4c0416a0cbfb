/*
 * Renders a tappable signal indicator: a canvas-drawn dot-and-arcs glyph tinted by signal level,
 * then a fixed label, plus a popup with the reading's details. SignalChip picks the tint from the
 * level and passes it with the reachable flag to WifiArc. A remembered boolean is set by the row's
 * click and cleared by the popup's dismiss. The popup text depends only on reachable, not on
 * level, so callers that pass reachable explicitly decide which text appears.
 */
package si.caldetec.pergola.designsystem.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.theme.amber
import si.caldetec.pergola.designsystem.theme.brandBorder
import si.caldetec.pergola.designsystem.theme.brandDanger
import si.caldetec.pergola.designsystem.theme.brandSurface
import si.caldetec.pergola.designsystem.theme.brandText
import si.caldetec.pergola.designsystem.theme.brandTextSecondary

/**
 * Signal indicator: plain wifi-controller glyph + label. No background chip — muted color for
 * good/ok readings, amber when weak, danger red when offline. Tapping opens a small popup
 * revealing the raw RSSI and bar count.
 *
 * @param reachable whether the controller answers; defaults to false only for OFFLINE readings.
 */
@Composable
fun SignalChip(
    level: SignalLevel,
    bars: Int,
    rssi: Int,
    modifier: Modifier = Modifier,
    reachable: Boolean = level != SignalLevel.OFFLINE,
) {
    // Survives recomposition but resets to false if SignalChip leaves composition.
    var showPopup by remember { mutableStateOf(false) }
    // Used as an expression with no else branch, so a new SignalLevel value will not compile until
    // it gets a tint here.
    val tint = when (level) {
        SignalLevel.GOOD, SignalLevel.OK -> brandTextSecondary
        SignalLevel.WEAK -> amber
        SignalLevel.OFFLINE -> brandDanger
    }
    // The Box is the anchor the Popup aligns against, so the popup positions relative to the chip,
    // not the screen.
    Box {
        // The caller's modifier comes first. Clipping before clickable keeps the ripple inside the
        // pill shape, and padding after clickable keeps the padding inside the touch area.
        Row(
            modifier = modifier
                .clip(RoundedCornerShape(50))
                .clickable { showPopup = true }
                .padding(horizontal = 2.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Only the glyph carries the level tint; the label below always uses
            // brandTextSecondary.
            WifiArc(color = tint, reachable = reachable, modifier = Modifier.size(width = 15.dp, height = 12.dp))
            Spacer(Modifier.width(6.dp))
            Text(
                text = stringResource(R.string.wifi_controller),
                style = MaterialTheme.typography.labelMedium,
                color = brandTextSecondary,
            )
        }
        if (showPopup) {
            // With TopEnd and a zero offset, the popup's top-end corner sits on the Box's top-end
            // corner. Focusable lets outside taps and back presses reach onDismissRequest.
            Popup(
                alignment = Alignment.TopEnd,
                offset = IntOffset.Zero,
                onDismissRequest = { showPopup = false },
                properties = PopupProperties(focusable = true),
            ) {
                // The 36dp top padding drops the card below the chip instead of covering it.
                Surface(
                    modifier = Modifier.padding(top = 36.dp, end = 4.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = brandSurface,
                    border = BorderStroke(1.dp, brandBorder),
                ) {
                    Text(
                        text = if (reachable) {
                            // Format arguments are passed as rssi then bars, so the resource's
                            // placeholders must follow that order.
                            stringResource(R.string.signal_detail, rssi, bars)
                        } else {
                            stringResource(R.string.signal_offline)
                        },
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = if (reachable) brandText else brandTextSecondary,
                    )
                }
            }
        }
    }
}

/** A signal arc: a solid dot with two round-capped arcs opening upward. Arcs fade out when unreachable. */
@Composable
private fun WifiArc(color: Color, reachable: Boolean, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // The dot and both arcs share this centre, placed near the bottom edge so the arcs fan out
        // above it.
        val cx = size.width / 2f
        val cy = size.height * 0.96f
        // For the 15x12dp size used above, minDimension is 12dp, giving a stroke of about 1.68dp
        // and a dot radius of about 1.6dp.
        val strokeW = size.minDimension * 0.14f
        // The dot keeps full alpha even when unreachable; only the arcs fade.
        drawCircle(color = color, radius = strokeW * 0.95f, center = Offset(cx, cy))
        // For a 15dp width the radii are 4.5dp and 7.8dp. Angles run clockwise from three o'clock,
        // so a sweep from 205° to 335° is centred on 270°, straight up.
        listOf(size.width * 0.30f, size.width * 0.52f).forEach { radius ->
            drawArc(
                color = if (reachable) color else color.copy(alpha = 0.28f),
                startAngle = 205f,
                sweepAngle = 130f,
                useCenter = false,
                topLeft = Offset(cx - radius, cy - radius),
                size = Size(radius * 2f, radius * 2f),
                style = Stroke(width = strokeW, cap = StrokeCap.Round),
            )
        }
    }
}
