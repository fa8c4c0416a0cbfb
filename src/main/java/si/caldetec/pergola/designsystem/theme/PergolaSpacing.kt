/*
 * Holds fixed dp layout tokens, and every value is a multiple of 4dp. gutter duplicates xl at 24dp
 * as a separate value, so editing one does not move the other.
 */
package si.caldetec.pergola.designsystem.theme

import androidx.compose.ui.unit.dp

/**
 * Layout tokens: 4dp base, gutter 24, buttons at 56dp.
 */
object PergolaSpacing {
    val xxs = 4.dp
    val xs = 8.dp
    val sm = 12.dp
    val md = 16.dp
    val lg = 20.dp
    val xl = 24.dp
    val xxl = 32.dp
    val xxxl = 48.dp

    val gutter = 24.dp
    val cardPadding = 20.dp
    val listGap = 12.dp

    val buttonHeight = 56.dp
    val controlKeyHeight = 52.dp
    val touchTarget = 48.dp
}
