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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.theme.BrandOk
import si.caldetec.pergola.designsystem.theme.Gold
import si.caldetec.pergola.designsystem.theme.SuccessContainer

/** Caption for the current pairing step; the last caption formats [errorText] into its text. */
@Composable
private fun PairingCaption(index: Int, errorText: String) {
  val caption =
    when (index) {
      // Any index outside 0..7, including a negative one, falls through to the error caption.
      0 -> stringResource(R.string.pair_cap_1)
      1 -> stringResource(R.string.pair_cap_2)
      2 -> stringResource(R.string.pair_cap_3)
      3 -> stringResource(R.string.pair_cap_4)
      4 -> stringResource(R.string.pair_cap_5)
      5 -> stringResource(R.string.pair_cap_6)
      6 -> stringResource(R.string.pair_cap_7)
      7 -> stringResource(R.string.pair_cap_8)
      else -> stringResource(R.string.pair_cap_9, errorText)
    }
  Box(modifier = Modifier.fillMaxWidth().height(46.dp), contentAlignment = Alignment.Center) {
    // The crossfade is keyed on the resolved string, so two steps with the same text do not
    // animate. The fixed 46.dp height stops longer captions from resizing the layout.
    Crossfade(
      targetState = caption,
      animationSpec = tween(260),
      label = "caption",
    ) { c ->
      Text(
        c,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }
}

// --- The glowing "paired" beat ------------------------------------------------

/** Success flourish: a pulsing gold glow behind a check mark in a circle, faded and scaled by [progress]. */
@Composable
private fun SuccessBeat(progress: () -> Float, isPaired: Boolean, modifier: Modifier = Modifier) {
  Box(
    modifier =
      modifier.size(130.dp).graphicsLayer {
        // Reading progress() inside graphicsLayer picks up new values at draw time, so an
        // advancing progress does not recompose this function.
        val a = successAlpha(progress(), isPaired)
        alpha = a
        // Scale follows alpha from 0.84 to 1.0: a = 0 gives 0.84, a = 0.5 gives 0.92 and a = 1
        // gives full size.
        val s = 0.84f + 0.16f * a
        scaleX = s
        scaleY = s
      },
    contentAlignment = Alignment.Center,
  ) {
    Box(
      modifier =
        Modifier.matchParentSize().drawBehind {
          // This maps glowPulse onto 0.45..1, so a result of 0 still leaves the glow at 45%
          // strength.
          val pulse = 0.45f + 0.55f * glowPulse(progress(), isPaired)
          // With the 130.dp box the radius is 65.dp, and the gradient reaches transparent at the
          // box edge.
          val r = size.minDimension / 2f
          drawCircle(
            brush =
              Brush.radialGradient(
                listOf(Gold.copy(alpha = 0.22f * pulse), Color.Transparent),
                center = center,
                radius = r,
              ),
            radius = r,
            center = center,
          )
        }
    )
    Box(
      modifier =
        Modifier.size(72.dp)
          .clip(CircleShape)
          .background(SuccessContainer)
          .border(1.5.dp, BrandOk, CircleShape),
      contentAlignment = Alignment.Center,
    ) {
      Canvas(modifier = Modifier.size(32.dp)) {
        val stroke = 3.dp.toPx()
        // The check points are fractions of the 32.dp canvas, so s1 sits at about (6.4dp, 16.6dp).
        val s1 = Offset(size.width * 0.20f, size.height * 0.52f)
        val s2 = Offset(size.width * 0.43f, size.height * 0.74f)
        val s3 = Offset(size.width * 0.80f, size.height * 0.28f)
        drawLine(BrandOk, s1, s2, stroke, StrokeCap.Round)
        drawLine(BrandOk, s2, s3, stroke, StrokeCap.Round)
      }
    }
  }
}
