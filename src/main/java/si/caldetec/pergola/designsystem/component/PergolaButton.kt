/*
 * Renders a tappable rounded button in one of three visual styles, with an optional icon before
 * and after the label. One remembered MutableInteractionSource is shared by the clickable and a
 * pressed-state reader, so a press shrinks the whole button through an animated scale in a
 * graphics layer. Each tap plays a haptic tap and then calls the caller's onClick. A disabled
 * button keeps its place and size in the layout, but it is dimmed and ignores taps.
 */
package si.caldetec.pergola.designsystem.component

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.interaction.rememberPergolaHaptics
import si.caldetec.pergola.designsystem.theme.PergolaSpacing
import si.caldetec.pergola.designsystem.theme.brandSurface
import si.caldetec.pergola.designsystem.theme.brandTextSecondary
import si.caldetec.pergola.designsystem.theme.gold
import si.caldetec.pergola.designsystem.theme.goldDark
import si.caldetec.pergola.designsystem.theme.goldLight
import si.caldetec.pergola.designsystem.theme.onGold
import si.caldetec.pergola.designsystem.theme.outfit

/**
 * Both icons get a null content description, so accessibility services announce only the text,
 * under the Button role set on the clickable.
 */
@Composable
fun PergolaButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: PergolaButtonVariant = PergolaButtonVariant.Primary,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
) {
    val haptics = rememberPergolaHaptics()
    // This same source must go to clickable below; if it does not, collectIsPressedAsState never
    // sees a press and the scale stays at 1.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // The animation runs between 1 and 0.98. For example, a 200 dp wide button draws at about 196
    // dp while held. graphicsLayer scales only the drawing, not the measured size, so nearby
    // layout does not shift.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.98f else 1f,
        label = "press",
    )

    // The background, the border and the Secondary outline all take this one shape, so their
    // corners stay in line.
    val shape = RoundedCornerShape(16.dp)
    val minHeight = PergolaSpacing.buttonHeight
    val verticalPadding = 12.dp

    // The modifier order matters. The scale comes first so it covers everything, then the height
    // floor (44 dp for Tertiary), then alpha, then the variant's background, and last the
    // clickable. Because indication is null, the scale and the haptic are the only feedback a
    // press gives.
    Box(
        modifier = modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .heightIn(min = if (variant == PergolaButtonVariant.Tertiary) 44.dp else minHeight)
            .alpha(if (enabled) 1f else 0.45f)
            .then(
                when (variant) {
                    PergolaButtonVariant.Primary -> Modifier
                        .background(
                            Brush.verticalGradient(listOf(goldLight, gold, goldDark)),
                            shape,
                        )
                    PergolaButtonVariant.Secondary -> Modifier
                        .background(brandSurface, shape)
                        .border(BorderStroke(1.dp, gold.copy(alpha = 0.55f)), shape)
                    // Tertiary adds nothing here, so it draws as bare text and icons over whatever
                    // sits behind it.
                    PergolaButtonVariant.Tertiary -> Modifier
                },
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = {
                    haptics.tap()
                    onClick()
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The padding sets a content-driven height, and the Box's minimum height sets a floor. The
        // button takes whichever is larger.
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = verticalPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leadingIcon != null) {
                Icon(
                    imageVector = leadingIcon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = when (variant) {
                        // The same variant-to-colour mapping appears three times. Change all three
                        // together so the icons and the label keep matching.
                        PergolaButtonVariant.Primary -> onGold
                        PergolaButtonVariant.Secondary -> goldLight
                        PergolaButtonVariant.Tertiary -> brandTextSecondary
                    },
                )
                // The gap appears only when the icon does, so a text-only button has no stray
                // spacing.
                Spacer(Modifier.width(8.dp))
            }
            // Only Primary sets the outfit font. The other variants pass null and fall back to
            // titleMedium's own family.
            Text(
                text = text,
                color = when (variant) {
                    PergolaButtonVariant.Primary -> onGold
                    PergolaButtonVariant.Secondary -> goldLight
                    PergolaButtonVariant.Tertiary -> brandTextSecondary
                },
                fontFamily = if (variant == PergolaButtonVariant.Primary) outfit else null,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            if (trailingIcon != null) {
                Spacer(Modifier.width(8.dp))
                Icon(
                    imageVector = trailingIcon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = when (variant) {
                        PergolaButtonVariant.Primary -> onGold
                        PergolaButtonVariant.Secondary -> goldLight
                        PergolaButtonVariant.Tertiary -> brandTextSecondary
                    },
                )
            }
        }
    }
}
