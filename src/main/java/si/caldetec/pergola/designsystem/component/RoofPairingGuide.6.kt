package si.caldetec.pergola.designsystem.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import si.caldetec.pergola.designsystem.theme.brandSurface
import si.caldetec.pergola.designsystem.theme.brandSurface2
import si.caldetec.pergola.designsystem.theme.brandText
import si.caldetec.pergola.designsystem.theme.brandTextMuted
import si.caldetec.pergola.designsystem.theme.brandTextSecondary
import si.caldetec.pergola.designsystem.theme.gold
import si.caldetec.pergola.designsystem.theme.goldLight
import si.caldetec.pergola.designsystem.theme.neutral
import si.caldetec.pergola.designsystem.theme.onGold

// Power beat card: a plug beside a switch track whose knob slides from OFF to ON,
// with the OFF and ON labels in the bottom end corner.
@Composable
private fun RoofPowerBeat(beat: () -> Float, on: Boolean, live: Boolean, modifier: Modifier) {
    Box(
        modifier = modifier
            .width(164.dp)
            .height(104.dp)
            .graphicsLayer {
                // Visible only when neither flag is set; fades out after the 700 ms mark.
                alpha = if (!on && !live) {
                    roofFade(beat(), false, false) * (1f - roofSegment(beat(), 700f, 220f))
                } else {
                    // Alpha 0 hides the card, but it still keeps its 164 × 104 dp slot in the
                    // layout.
                    0f
                }
            }
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.linearGradient(colors = listOf(brandSurface2, brandSurface)))
            .border(1.dp, gold.copy(alpha = 0.22f), RoundedCornerShape(18.dp)),
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Read once per draw so the switch, track tint and knob all use the same value.
            val progress = beat()
            // Switch position: 1 = ON, drops to OFF, then returns to ON.
            val switchOn = 1f - roofSegment(progress, 140f, 100f) + roofSegment(progress, 420f, 120f)

            // Plug with two prongs and a cable.
            val plug = Offset(35.dp.toPx(), 44.dp.toPx())
            // The left prong runs from 15 dp to 3 dp above the plug centre; the right prong
            // mirrors it at +6 dp.
            drawLine(
                brandTextSecondary,
                plug - Offset(6.dp.toPx(), 15.dp.toPx()),
                plug - Offset(6.dp.toPx(), 3.dp.toPx()),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
            drawLine(
                brandTextSecondary,
                plug + Offset(6.dp.toPx(), -15.dp.toPx()),
                plug + Offset(6.dp.toPx(), -3.dp.toPx()),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
            drawLine(
                brandTextSecondary,
                plug - Offset(9.dp.toPx(), 0f),
                plug + Offset(9.dp.toPx(), 0f),
                strokeWidth = 12.dp.toPx(),
                cap = StrokeCap.Round,
            )
            // The cable hangs 26 dp straight down from the plug centre.
            drawLine(
                brandTextMuted,
                plug,
                plug + Offset(0f, 26.dp.toPx()),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )

            // Switch track, tinted gold as it turns on.
            val trackStart = Offset(82.dp.toPx(), 48.dp.toPx())
            // The end shares the start's y, so the track is horizontal and the knob moves only in
            // x.
            val trackEnd = Offset(132.dp.toPx(), trackStart.y)
            // The neutral track is drawn first so the gold copy over it fades in with switchOn; at
            // 0 only neutral shows.
            drawLine(neutral, trackStart, trackEnd, strokeWidth = 28.dp.toPx(), cap = StrokeCap.Round)
            drawLine(
                gold.copy(alpha = switchOn),
                trackStart,
                trackEnd,
                strokeWidth = 28.dp.toPx(),
                cap = StrokeCap.Round,
            )

            // Knob with its power mark.
            val knob = Offset(trackStart.x + (trackEnd.x - trackStart.x) * switchOn, trackStart.y)
            // The knob x runs from 82 dp at OFF to 132 dp at ON (82 + 50 × switchOn); its 10 dp
            // radius stays inside the 28 dp track stroke.
            drawCircle(brandText, radius = 10.dp.toPx(), center = knob)
            // The power mark fades with the knob position, so it is invisible at OFF.
            drawLine(
                onGold.copy(alpha = switchOn),
                knob - Offset(0f, 4.dp.toPx()),
                knob + Offset(0f, 4.dp.toPx()),
                strokeWidth = 1.5.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 21.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Text("OFF", color = brandTextMuted, fontSize = 9.sp)
            Text("ON", color = goldLight, fontSize = 9.sp)
        }
    }
}
