/*
 * Draws a single rounded control key and sends each press through haptic feedback before the
 * caller's handler. The tone sets three separate values: an animated container colour, an instant
 * icon and label colour, and an optional border. Press state comes from one interaction source
 * shared with the clickable. That state drives a small scale animation in place of a ripple. When
 * disabled, the key blocks clicks and lowers its opacity.
 */
package si.caldetec.pergola.designsystem.component

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.interaction.rememberPergolaHaptics
import si.caldetec.pergola.designsystem.theme.brandDanger
import si.caldetec.pergola.designsystem.theme.brandSurface2
import si.caldetec.pergola.designsystem.theme.brandText
import si.caldetec.pergola.designsystem.theme.dangerContainer
import si.caldetec.pergola.designsystem.theme.gold

/**
 * One key: an icon above a label, coloured by [tone]. Scales down slightly while
 * pressed and dims when disabled. Every press plays a haptic — the stop haptic when
 * [armed], otherwise a tap — before [onClick] runs.
 */
@Composable
fun PergolaControlKey(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tone: ControlKeyTone = ControlKeyTone.Neutral,
    armed: Boolean = false,
) {
    val haptics = rememberPergolaHaptics()
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Scales to 0.97 while pressed and back to 1. It is applied in graphicsLayer, so the key's
    // laid-out size never changes and neighbouring keys do not shift.
    val scale by animateFloatAsState(if (pressed) 0.97f else 1f, label = "key-press")
    val shape = RoundedCornerShape(16.dp)

    // Only the container colour is animated, so going from Danger to DangerArmed fades the
    // background while the content colour below switches at once.
    val container by animateColorAsState(
        when (tone) {
            ControlKeyTone.Neutral -> brandSurface2
            ControlKeyTone.Active -> gold.copy(alpha = 0.16f)
            ControlKeyTone.Danger -> brandSurface2
            ControlKeyTone.DangerArmed -> dangerContainer
        },
        label = "key-bg",
    )
    val onContent = when (tone) {
        ControlKeyTone.Neutral -> brandText
        ControlKeyTone.Active -> gold
        ControlKeyTone.Danger, ControlKeyTone.DangerArmed -> brandDanger
    }
    // Neutral falls to else and gets no border. Active and Danger use a half-transparent 1 dp
    // stroke, and DangerArmed a fully opaque one.
    val border = when (tone) {
        ControlKeyTone.Active -> BorderStroke(1.dp, gold.copy(alpha = 0.5f))
        ControlKeyTone.Danger -> BorderStroke(1.dp, brandDanger.copy(alpha = 0.5f))
        ControlKeyTone.DangerArmed -> BorderStroke(1.dp, brandDanger)
        else -> null
    }

    // graphicsLayer comes first so the background, border and content all scale together.
    // clickable takes the shared interaction source with indication null, so the scale is the only
    // visual press feedback. The 8 dp padding comes after clickable, so it stays inside the touch
    // area.
    Column(
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .heightIn(min = 56.dp)
            .background(container, shape)
            .then(border?.let { Modifier.border(it, shape) } ?: Modifier)
            .alpha(if (enabled) 1f else 0.4f)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = {
                    // Armed presses get the stop haptic, all others a tap.
                    if (armed) haptics.stop() else haptics.tap()
                    onClick()
                },
            )
            .padding(horizontal = 0.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description, so the label text is what the key exposes, since
        // clickable merges its children's semantics.
        Icon(imageVector = icon, contentDescription = null, tint = onContent, modifier = Modifier.size(22.dp))
        Spacer(Modifier.size(4.dp))
        Text(text = label, style = MaterialTheme.typography.labelMedium, color = onContent)
    }
}
