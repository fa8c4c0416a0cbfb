package si.caldetec.pergola.designsystem.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import si.caldetec.pergola.designsystem.theme.brandBg
import si.caldetec.pergola.designsystem.theme.brandText
import si.caldetec.pergola.designsystem.theme.brandTextMuted
import si.caldetec.pergola.designsystem.theme.brandTextSecondary
import si.caldetec.pergola.designsystem.theme.gold
import si.caldetec.pergola.designsystem.theme.goldLight

// Back panel of the roof remote: gradient body, model label and the animated gold marker.
@Composable
private fun RoofRemoteBack(phase: () -> Float, trigA: Boolean) {
    Box(
        Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(20.dp))
            .background(
                Brush.linearGradient(listOf(brandText, brandTextSecondary)),
            )
            .border(1.dp, brandTextSecondary.copy(alpha = 0.6f), RoundedCornerShape(20.dp)),
    ) {
        Text(
            "HC-PM02",
            color = brandBg.copy(alpha = 0.5f),
            style = MaterialTheme.typography.labelSmall,
            letterSpacing = 2.sp,
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 22.dp),
        )
        Canvas(Modifier.fillMaxSize()) {
            val cx = size.width / 2f
            // Vertical positions are fixed dp from the top and do not scale with the box height.
            val cy = 109.dp.toPx()
            val center = Offset(cx, cy)
            drawCircle(brandBg.copy(alpha = 0.18f), 33.dp.toPx(), center)
            drawCircle(
                Brush.radialGradient(listOf(brandText, brandTextMuted), center, 29.dp.toPx()),
                29.dp.toPx(),
                center,
            )
            drawCircle(brandBg.copy(alpha = 0.22f), 29.dp.toPx(), center, style = Stroke(1.5.dp.toPx()))

            val lw = 1.5.dp.toPx()
            val L = brandBg.copy(alpha = 0.5f)
            val a = 6.dp.toPx()
            drawLine(L, center - Offset(a, 0f), center + Offset(a, 0f), lw, StrokeCap.Round)
            drawLine(L, center - Offset(0f, a), center + Offset(0f, a), lw, StrokeCap.Round)

            val dotC = Offset(cx, 210.dp.toPx())
            drawCircle(brandTextMuted, 6.dp.toPx(), dotC)
            drawCircle(brandBg, 3.dp.toPx(), dotC)
            drawCircle(brandBg.copy(alpha = 0.25f), 7.dp.toPx(), dotC, style = Stroke(1.dp.toPx()))

            // phase is read here, at draw time, not when the remote is composed.
            val p = phase()
            // Fully shown when trigA is set; otherwise fades in at 1150 and out from 6380.
            val stropA = if (trigA) 1f else roofSegment(p, 1150f, 150f) * (1f - roofSegment(p, 6380f, 100f))
            // Draws only from 1150 up to 6480, which is the 6380 fade-out start plus its 100
            // length, so nothing is drawn outside that window unless trigA is set.
            if (trigA || (p >= 1150f && p < 6480f)) {
                drawCircle(gold.copy(alpha = stropA * 0.22f), 15.dp.toPx(), dotC)
                drawCircle(goldLight.copy(alpha = stropA), 11.dp.toPx(), dotC, style = Stroke(1.5.dp.toPx()))
                // The arm tip slides down onto the dot as stropA rises: at 0 it sits 26dp above,
                // at 0.5 it sits 13dp above, and at 1 it rests on the dot.
                val armTip = dotC - Offset(0f, 26.dp.toPx() * (1f - stropA))
                // The ball stays a fixed 24dp left and 47dp above the tip, so the whole arm moves
                // as one piece.
                val ball = armTip - Offset(24.dp.toPx(), 47.dp.toPx())
                // A thin filled triangle from the tip to two points beside the ball.
                val arm = Path().apply {
                    moveTo(armTip.x, armTip.y)
                    lineTo(ball.x - 1.dp.toPx(), ball.y)
                    lineTo(ball.x + 2.dp.toPx(), ball.y - 1.dp.toPx())
                    close()
                }
                drawPath(arm, brandBg.copy(alpha = 0.8f))
                // The highlight line stops 2dp left and 4dp up from the tip.
                drawLine(
                    goldLight,
                    ball,
                    armTip - Offset(2.dp.toPx(), 4.dp.toPx()),
                    0.8.dp.toPx(),
                    StrokeCap.Round,
                )
                drawCircle(gold, 3.dp.toPx(), ball)
            }
        }
    }
}
