package si.caldetec.pergola.designsystem.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.theme.brandBorder
import si.caldetec.pergola.designsystem.theme.brandSurface
import si.caldetec.pergola.designsystem.theme.goldLight

/**
 * The flat panel container: a brand-surface fill, a 1dp brand border, a 20dp
 * radius, and no tonal or shadow elevation.
 *
 * When [topHighlight] is set, a vertical gold wash (8% alpha fading to
 * transparent over the top 40% of the panel's height) is drawn over the
 * content. It is off by default here.
 */
@Composable
fun PergolaPanel(
    modifier: Modifier = Modifier,
    topHighlight: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Zero tonal elevation keeps the fill exactly brandSurface, with no tint.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        color = brandSurface,
        border = BorderStroke(1.dp, brandBorder),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        val highlightModifier =
            if (topHighlight) {
                // drawWithCache keeps the brush until the size changes, since endY depends on the
                // height.
                Modifier.drawWithCache {
                    val wash =
                        Brush.verticalGradient(
                            startY = 0f,
                            endY = size.height * 0.4f,
                            colors = listOf(goldLight.copy(alpha = 0.08f), goldLight.copy(alpha = 0f)),
                        )
                    onDrawWithContent {
                        drawContent()
                        // Drawn after drawContent, so the wash sits over the content. Past endY
                        // the gradient clamps to its last, fully transparent colour, so the
                        // full-size rect only tints the top. On a 200px-tall panel it fades out at
                        // 80px.
                        drawRect(brush = wash, topLeft = Offset.Zero, size = Size(size.width, size.height))
                    }
                }
            } else {
                Modifier
            }
        Box(modifier = highlightModifier) { content() }
    }
}

/** [PergolaPanel] with padded content; the top highlight is on by default. */
@Composable
fun PergolaPanel(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues,
    topHighlight: Boolean = true,
    content: @Composable () -> Unit,
) {
    PergolaPanel(modifier = modifier, topHighlight = topHighlight) {
        // The padding goes inside the highlighted Box, so the wash also covers the padding area.
        Box(modifier = Modifier.padding(contentPadding)) { content() }
    }
}
