/*
 * Supplies a plain card that wraps content in PergolaPanel and a loading placeholder card.
 * SkeletonCard runs one infinite transition whose value sets the opacity of a column of rounded
 * blocks, so all blocks fade in and out together. Block gives each placeholder a fixed or full
 * width and fills it with brandSurface2.
 */
package si.caldetec.pergola.designsystem.component

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.theme.PergolaSpacing
import si.caldetec.pergola.designsystem.theme.brandSurface2

/** Card that places [content] inside a [PergolaPanel]. */
@Composable
fun PergolaCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    PergolaPanel(modifier = modifier, content = content)

/** Placeholder card whose blocks pulse in opacity. */
@Composable
fun SkeletonCard(modifier: Modifier = Modifier) {
    // The transition keeps running for as long as SkeletonCard stays in composition.
    val transition = rememberInfiniteTransition(label = "skeleton")
    // Opacity moves from 0.4 to 0.9 over 1400 ms and then reverses, so a full cycle takes 2800 ms
    // and the blocks never become fully clear or fully solid.
    val pulse by transition.animateFloat(
        initialValue = 0.4f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )
    PergolaPanel(modifier = modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // Alpha is set on the whole column, so every block shares the same pulse value rather than
        // animating on its own.
        Column(Modifier.padding(PergolaSpacing.cardPadding).alpha(pulse)) {
            Row {
                // The header row is at most 44 + 12 + 150 = 206 dp wide.
                Block(44.dp, 44.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Block(150.dp, 18.dp)
                    Spacer(Modifier.height(8.dp))
                    Block(90.dp, 12.dp)
                }
            }
            Spacer(Modifier.height(18.dp))
            // With no width given, this block and the next stretch across the padded column.
            Block(height = 20.dp)
            Spacer(Modifier.height(18.dp))
            Block(height = 56.dp)
        }
    }
}

/** Rounded placeholder block; fills the available width when [width] is null. */
@Composable
private fun Block(width: Dp? = null, height: Dp) {
    // The width is applied before height and background, so the rounded fill covers exactly the
    // sized box.
    Box(
        Modifier
            .then(if (width != null) Modifier.width(width) else Modifier.fillMaxWidth())
            .height(height)
            .background(brandSurface2, RoundedCornerShape(8.dp)),
    )
}
