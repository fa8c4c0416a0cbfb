package si.caldetec.pergola.designsystem.component

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.theme.BrandText
import si.caldetec.pergola.designsystem.theme.BrandTextSecondary
import si.caldetec.pergola.designsystem.theme.Gold
import si.caldetec.pergola.designsystem.theme.GoldDark
import si.caldetec.pergola.designsystem.theme.Neutral

@Composable
private fun ProgressDots(activeIndex: Int) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Always nine dots, whatever activeIndex is. The row stays 8 × 6dp gaps + 8 × 6dp dots +
        // 22dp = 118dp wide, because only the active dot widens.
        for (i in 0 until 9) {
            val isActive = i == activeIndex
            // Width and color use the same 400ms tween, so a dot resizes and recolors together as
            // activeIndex moves.
            val width by animateDpAsState(
                targetValue = if (isActive) 22.dp else 6.dp,
                animationSpec = tween(400),
                label = "dotWidth",
            )
            val color by animateColorAsState(
                targetValue = when {
                    isActive -> Gold
                    // Dots before the active one show as passed. An activeIndex of 9 or more
                    // leaves every dot GoldDark with none widened. A negative one leaves them all
                    // Neutral.
                    i < activeIndex -> GoldDark
                    else -> Neutral
                },
                animationSpec = tween(400),
                label = "dotColor",
            )
            Box(
                modifier = Modifier
                    .height(6.dp)
                    .width(width)
                    .clip(CircleShape)
                    .background(color),
            )
        }
    }
}

@Composable
private fun PairingSteps(placeholder: String) {
    val steps = listOf(
        bold(stringResource(R.string.pair_step_1)),
        bold(stringResource(R.string.pair_step_2), stringResource(R.string.pair_step_2_detail)),
        bold(stringResource(R.string.pair_step_3), stringResource(R.string.pair_step_3_detail)),
        bold(stringResource(R.string.pair_step_4)),
        bold(stringResource(R.string.pair_step_5)),
        bold(stringResource(R.string.pair_step_6), stringResource(R.string.pair_step_6_detail)),
        AnnotatedString.Builder().apply {
            // The placeholder fills the prefix format string. The emphasized part is its own
            // resource, so prefix, emphasis and suffix must read as one sentence in every
            // language.
            append(stringResource(R.string.pair_step_7_prefix, placeholder))
            withStyle(SpanStyle(color = BrandText, fontWeight = FontWeight.SemiBold)) {
                append(stringResource(R.string.pair_step_7_emph))
            }
            append(stringResource(R.string.pair_step_7_suffix))
        }.toAnnotatedString(),
    )
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        steps.forEachIndexed { index, step ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(Gold.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = (index + 1).toString(),
                        color = Gold,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Text(step, color = BrandTextSecondary, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
