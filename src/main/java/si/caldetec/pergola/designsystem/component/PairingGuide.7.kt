package si.caldetec.pergola.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.theme.brandSurface
import si.caldetec.pergola.designsystem.theme.brandSurface2
import si.caldetec.pergola.designsystem.theme.brandText
import si.caldetec.pergola.designsystem.theme.brandTextMuted
import si.caldetec.pergola.designsystem.theme.gold
import si.caldetec.pergola.designsystem.theme.goldLight
import si.caldetec.pergola.designsystem.theme.onGold

/**
 * Card skeleton whose motion is driven by progress. Progress is a lambda read only inside
 * graphicsLayer blocks, so each frame updates layer properties without recomposing the card.
 */
@Composable
private fun PairCard(progress: () -> Float, variant: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .width(188.dp)
            .graphicsLayer {
                val cardAlphaValue = cardAlpha(progress(), variant); alpha = cardAlphaValue
                // The card rises as it fades in: at alpha 0 it sits 10dp low, at 0.5 it sits 5dp
                // low, and at 1 it rests in place.
                translationY = (1f - cardAlphaValue) * 10.dp.toPx()
            }
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.linearGradient(listOf(brandSurface2, brandSurface)))
            .border(1.dp, gold.copy(alpha = 0.22f), RoundedCornerShape(18.dp))
            .padding(18.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            // Skeleton: badge bar + two text lines + pair button.
            Box(Modifier.width(52.dp).height(7.dp).clip(CircleShape).background(gold.copy(alpha = 0.55f)))
            Box(Modifier.width(128.dp).height(11.dp).clip(RoundedCornerShape(4.dp)).background(brandText.copy(alpha = 0.82f)))
            Box(Modifier.width(96.dp).height(7.dp).clip(RoundedCornerShape(4.dp)).background(brandTextMuted.copy(alpha = 0.55f)))
            Spacer(modifier = Modifier.height(6.dp))

            // The Pair App button (skeleton).
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(38.dp)
                    .graphicsLayer {
                        // A press shrinks the button by up to 4%: a tapPress of 1 gives scale
                        // 0.96, and 0 leaves it at full size.
                        val scale = 1f - tapPress(progress()) * 0.04f; scaleX = scale; scaleY = scale
                    }
                    .clip(RoundedCornerShape(10.dp))
                    .background(Brush.linearGradient(listOf(goldLight, gold))),
                contentAlignment = Alignment.Center,
            ) {
                // Declared before the ring so the ring draws on top of the label; both are centred
                // by contentAlignment.
                Text(stringResource(R.string.pair_app_button), color = onGold, style = MaterialTheme.typography.labelLarge)

                // Tap ring centred on the button.
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .graphicsLayer {
                            // Scale and alpha read progress in the draw phase, as the card does,
                            // so the ring animates without recomposition.
                            val ringScale = tapRingScale(progress()); scaleX = ringScale; scaleY = ringScale; alpha = tapRingAlpha(progress())
                        }
                        .clip(CircleShape)
                        .border(1.5.dp, brandText, CircleShape),
                )
            }
        }
    }
}
