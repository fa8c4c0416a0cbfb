package si.caldetec.pergola.designsystem.component

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.theme.brandBg
import si.caldetec.pergola.designsystem.theme.brandText
import si.caldetec.pergola.designsystem.theme.brandTextSecondary
import si.caldetec.pergola.designsystem.theme.gold
import si.caldetec.pergola.designsystem.theme.goldLight

@Composable
private fun RoofRemoteFront(function: () -> Float, z: Boolean) {
    val proto = Brush.linearGradient(listOf(brandText, brandTextSecondary))
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(20.dp))
            .background(proto)
            .border(1.dp, brandTextSecondary.copy(alpha = 0.6f), RoundedCornerShape(20.dp)),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val c = brandBg.copy(alpha = 0.6f)
            val cx = size.width / 2f
            val gateCenter = Offset(cx, 100.dp.toPx())
            // When z is true the press level stays at 0 and function is never called, so the glow
            // and ring are invisible.
            val gateP = if (z) 0f else roofStopPress(function())
            drawCircle(gold.copy(alpha = 0.24f * gateP), radius = 26.dp.toPx(), center = gateCenter)
            drawCircle(
                goldLight.copy(alpha = gateP),
                radius = 22.dp.toPx(),
                center = gateCenter,
                style = Stroke(1.5.dp.toPx()),
            )
            // The inner ring shrinks from 10 dp to 9 dp at full press.
            drawCircle(
                c,
                radius = (10f - gateP).dp.toPx(),
                center = gateCenter,
                style = Stroke(2.2.dp.toPx()),
            )
            // Up and down arrow triangles
            for (up in listOf(true, false)) {
                val ay = (if (up) 45 else 155).dp.toPx()
                // The sign flip puts the tip away from the centre: the up tip sits at 38 dp with
                // its base at 52 dp, and the down tip at 162 dp with its base at 148 dp.
                val so = 7.dp.toPx() * (if (up) -1f else 1f)
                val path = Path()
                path.moveTo(cx, ay + so)
                val baseY = ay - so
                path.lineTo(cx - 11.dp.toPx(), baseY)
                path.lineTo(11.dp.toPx() + cx, baseY)
                path.close()
                drawPath(path, c)
            }
            for (yr in listOf(72.dp, 128.dp, 182.dp)) {
                val ry = yr.toPx()
                drawLine(brandBg.copy(alpha = .12f), Offset(16.dp.toPx(), ry), Offset(size.width - 16.dp.toPx(), ry), strokeWidth = 1.dp.toPx())
            }
        }
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // The first pill is drawn lit and the second dim.
            RoofLightPill(true)
            RoofLightPill(false)
        }
    }
}

@Composable
private fun RoofLightPill(on: Boolean) {
    Box(
        modifier = Modifier
            .size(width = 32.dp, height = 8.dp)
            .clip(CircleShape)
            .background(if (on) roofLampYellow else roofLampYellowBg),
    )
}

@Composable
private fun roofDots(phase: Int, total: Int, modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "dots")
    val pulse by transition.animateFloat(
        initialValue = 1f, targetValue = 1.4f,
        animationSpec = infiniteRepeatable(tween(480), RepeatMode.Reverse),
        label = "dot-pulse",
    )
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(total) { i ->
            val isPhase = i < phase
            val scale = if (isPhase) 1f else pulse
            // Scaling in graphicsLayer leaves layout size alone, so pulsing dots do not shift the
            // row.
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .graphicsLayer { scaleX = scale; scaleY = scale }
                    .clip(CircleShape)
                    .background(if (isPhase) brandText else brandTextSecondary),
            )
        }
    }
}

/**
 * Maps time in seconds to a 0..1 press level on a 4.8 s loop: idle, ease in, hold, ease out, idle.
 * Output stays within 0..1 and is continuous at each boundary.
 */
private fun roofStopPress(t: Float): Float {
    // A negative t gives a negative u, which falls in the first branch and yields 0.
    val u = (t % 4.8f) / 4.8f
    return when {
        u < 0.40f -> 0f
        // Smoothstep over 0.672 s. For example, t = 2.256 gives u = 0.47, it = 0.5 and a result of
        // 0.5.
        u < 0.54f -> ((u - 0.40f) / 0.14f).let { it * it * (3f - 2f * it) }
        u < 0.86f -> 1f
        // Ease-out fall: it is 1 at u = 0.86 and 0 at u = 0.97, so the level drops quickly at
        // first and then settles.
        u < 0.97f -> ((0.97f - u) / 0.11f).let { 1f - (1f - it) * (1f - it) }
        else -> 0f
    }
}
