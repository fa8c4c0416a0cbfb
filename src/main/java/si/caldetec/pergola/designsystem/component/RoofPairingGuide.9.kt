package si.caldetec.pergola.designsystem.component

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.sin
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.theme.BrandTextSecondary
import si.caldetec.pergola.designsystem.theme.Gold
import si.caldetec.pergola.designsystem.theme.GoldDark
import si.caldetec.pergola.designsystem.theme.Neutral

// --- Layout pieces ---

private val RoofPairEase = CubicBezierEasing(0.22f, 1.0f, 0.36f, 1.0f)

@Composable
private fun RoofProgressDots(activeIndex: Int) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // There are always exactly five dots. Keeping the count fixed keeps each dot's animated
        // width and color tied to the same dot across recompositions. An activeIndex outside 0..4
        // widens none of them.
        for (dotIndex in 0..4) {
            val width by animateDpAsState(
                targetValue = if (dotIndex == activeIndex) 22.dp else 6.dp,
                animationSpec = tween(400),
                label = "roofDotWidth"
            )
            // Dots before the active one show GoldDark and dots after it show Neutral.
            val dotColor by animateColorAsState(
                targetValue = if (dotIndex == activeIndex) Gold else if (dotIndex < activeIndex) GoldDark else Neutral,
                animationSpec = tween(400),
                label = "roofDotColor"
            )
            Box(
                modifier = Modifier.height(6.dp).width(width).clip(CircleShape)
                    .background(dotColor)
            )
        }
    }
}

@Composable
private fun RoofPairingSteps() {
    val list = listOf(
        stringResource(R.string.roofpair_step_1),
        stringResource(R.string.roofpair_step_2),
        stringResource(R.string.roofpair_step_3),
        stringResource(R.string.roofpair_step_4)
    )
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Step labels count from 1, not from the list index.
        list.forEachIndexed { index, step ->
            val stepNumber = index + 1
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier.size(22.dp).clip(CircleShape)
                        .background(Gold.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stepNumber.toString(),
                        color = Gold,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = step,
                    style = MaterialTheme.typography.bodyMedium,
                    color = BrandTextSecondary
                )
            }
        }
    }
}

private fun roofSin(x: Float): Float {
    return sin(x.toDouble()).toFloat()
}

// Eased progress (0..1) of a segment that begins at [start] and lasts [duration].
private fun roofSegment(t: Float, start: Float, duration: Float): Float {
    // The clamp pins times before start to 0 and times past start + duration to 1. For example, t
    // = 925, start = 700, duration = 450 gives 0.5 before easing. duration must be positive.
    return RoofPairEase.transform(((t - start) / duration).coerceIn(0.0f, 1.0f))
}

// Flip angle in degrees: turns over early in the loop and back near its end, or stays flipped.
private fun roofFlip(t: Float, holdFlipped: Boolean): Float {
    var angle = 180.0f
    if (!holdFlipped) {
        // The turn runs from t = 700 to 1150. The angle is 0 before that and 180 after, up to the
        // return. If holdFlipped is set, it stays at 180 for every t.
        val flipIn = roofSegment(t, 700.0f, 450.0f) * 180.0f
        // Multiplying by flipIn makes the return start from wherever the turn reached, then ease
        // to 0 between 6380 and 6730. For example, at t = 6555 the turn is about halfway back, and
        // from t = 6730 on the angle is 0.
        angle = (1.0f - roofSegment(t, 6380.0f, 350.0f)) * flipIn
    }
    return angle
}
