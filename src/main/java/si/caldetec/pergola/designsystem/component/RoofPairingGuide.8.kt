package si.caldetec.pergola.designsystem.component

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.theme.brandOk
import si.caldetec.pergola.designsystem.theme.gold
import si.caldetec.pergola.designsystem.theme.successContainer

/** Success beat: a pulsing gold glow behind a confirmation disc with a check mark.
 *  Under reduced motion the glow stays at full strength. */
@Composable
private fun RoofSuccessBeat(t: () -> Float, live: Boolean, reduce: Boolean, modifier: Modifier) {
    Box(modifier.size(130.dp)
        .graphicsLayer {
            // Reading t() inside the layer block lets time changes (when t reads state) update
            // alpha and scale without recomposing. The fade multiplies the success progress.
            val p = roofSuccess(t(), live, reduce)
            alpha = p * roofFade(t(), live, reduce)
            // Scale runs from 0.84 at p = 0 to 1 at p = 1; p = 0.5 gives 0.92.
            val s = 0.84f + 0.16f * p
            scaleX = s; scaleY = s
        },
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.matchParentSize().drawBehind {
            // With roofSin in -1..1, bloom swings between 0.45 and 1. Under reduced motion it is
            // held at 1.
            val bloom = if (reduce) 1f else 0.45f + 0.55f * (0.5f + 0.5f * roofSin(t() / 260f))
            val r = size.minDimension / 2f
            // The gradient radius equals the circle radius, so the glow peaks at 0.22 alpha in the
            // centre and reaches zero exactly at the edge.
            drawCircle(Brush.radialGradient(
                listOf(gold.copy(alpha = 0.22f * bloom), gold.copy(alpha = 0f)),
                center = center, radius = r), r, center)
        })
        Box(Modifier.size(72.dp).clip(CircleShape).background(successContainer)
            .border(1.5.dp, brandOk, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(Modifier.size(32.dp)) {
                // Points are fractions of the canvas, so the check scales with its size. Both
                // strokes share b, and round caps hide the joint.
                val a = Offset(size.width * 0.2f, size.height * 0.52f)
                val b = Offset(size.width * 0.43f, size.height * 0.74f)
                val c = Offset(size.width * 0.8f, size.height * 0.28f)
                drawLine(brandOk, a, b, 3.dp.toPx(), StrokeCap.Round)
                drawLine(brandOk, b, c, 3.dp.toPx(), StrokeCap.Round)
            }
        }
    }
}

/** Crossfading caption for the current beat; [liveLabel] overrides the built-in text. */
@Composable
private fun RoofPairingCaption(beat: Int, live: Boolean, liveLabel: String? = null) {
    // A non-null liveLabel replaces the text for every beat, success included. Any beat outside
    // 0..3 shows success.
    val text = liveLabel ?: when (beat) {
        0 -> stringResource(R.string.roofpair_cap_power)
        1 -> stringResource(R.string.roofpair_cap_flip)
        2 -> if (live) stringResource(R.string.roofpair_live_sending) else stringResource(R.string.roofpair_cap_codekey)
        3 -> if (live) stringResource(R.string.roofpair_live_confirming) else stringResource(R.string.roofpair_cap_stop)
        else -> stringResource(R.string.roofpair_cap_success)
    }
    Box(
        modifier = Modifier.fillMaxWidth().height(46.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The crossfade is keyed on the resolved string, so beats with the same text do not fade.
        // The polite live region announces each new caption without interrupting speech.
        Crossfade(targetState = text, animationSpec = tween(260), label = "roofCaption") { msg ->
            Text(
                text = msg,
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
    }
}
