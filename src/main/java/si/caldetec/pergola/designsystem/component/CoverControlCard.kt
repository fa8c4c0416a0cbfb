/*
 * Renders one cover device, either a roof awning or a shade, as a card: a header with icon, name,
 * a status dot and an optional transport badge, then an optional position slider, then Up, Stop
 * and Down keys. The card derives a movement value from entity.cover once, using UNKNOWN when the
 * cover is null, and reuses it for the dot color, the status text, the pulse and the key tones.
 * The slider keeps local dragging and draft state so that incoming position reports don't
 * overwrite a drag in progress. On release it sends one truncated value through onSetPosition.
 * Commands leave the card only through the four callbacks, and the only state the card holds is
 * that slider state.
 */
package si.caldetec.pergola.designsystem.component

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.theme.PergolaSpacing
import si.caldetec.pergola.designsystem.theme.brandOk
import si.caldetec.pergola.designsystem.theme.brandText
import si.caldetec.pergola.designsystem.theme.brandTextSecondary
import si.caldetec.pergola.designsystem.theme.gold
import si.caldetec.pergola.designsystem.theme.neutral
import si.caldetec.pergola.designsystem.theme.pergolaReadoutValue
import si.caldetec.pergola.domain.model.CoverMovement
import si.caldetec.pergola.domain.model.DeviceClass
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.model.TransportMode

/**
 * Cover control card inside a `PergolaPanel`: device icon, name, state
 * trailed by a state-colored dot (pulsing while moving), then a position
 * readout with a slider when the cover supports positions; below, a key
 * rack for up / stop / down.
 *
 * @param transportMode mode shown as a badge; pass null to hide it.
 * @param showTransportBadge false hides the [TransportBadge] without
 * nulling `transportMode`.
 */
@Composable
fun CoverControlCard(
    entity: Entity,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    onStop: () -> Unit,
    onSetPosition: (Int) -> Unit,
    modifier: Modifier = Modifier,
    transportMode: TransportMode? = null,
    showTransportBadge: Boolean = true,
) {
    // cover can be null, and each use below checks for it. With a null cover the header and keys
    // still render, but the position section does not.
    val cover = entity.cover
    val isAwning = entity.deviceClass == DeviceClass.ROOF_AWNING
    val movement = cover?.movement ?: CoverMovement.UNKNOWN
    // Only OPENING and CLOSING count as moving. OPEN, CLOSED, STOPPED and UNKNOWN leave the dot
    // steady and give Stop its plain Danger tone.
    val isMoving = movement == CoverMovement.OPENING || movement == CoverMovement.CLOSING

    PergolaPanel(modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Column(Modifier.padding(PergolaSpacing.cardPadding)) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DeviceIcon(entity.deviceClass, available = entity.available, position = cover?.position)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        entity.name,
                        style = MaterialTheme.typography.titleMedium,
                        color = if (entity.available) brandText else brandTextSecondary,
                        maxLines = 2,
                    )
                    Spacer(Modifier.height(2.dp))
                    // The label and color come from the entity, but the pulse comes from isMoving
                    // alone. A cover that reports OPENING while unavailable shows the unavailable
                    // text with a neutral dot that still pulses.
                    StateDotLabel(movementLabel(entity), stateDotColor(entity), pulsing = isMoving)
                }
                // The badge needs both a non-null mode and the flag to be true. Passing false
                // keeps the mode value but hides the badge.
                if (showTransportBadge && transportMode != null) {
                    TransportBadge(transportMode, Modifier.padding(start = 6.dp))
                }
            }

            // If supportsPosition is false, the whole section is skipped, along with the state
            // remembered inside it.
            if (cover != null && cover.supportsPosition) {
                // These remember calls live inside the if. When the branch leaves composition,
                // dragging and draft are discarded. When it returns, draft starts again from the
                // current position.
                var dragging by remember { mutableStateOf(false) }
                // A reported position of 40 starts draft at 40f. A null position starts it at 0f,
                // which is not displayed, because the indeterminate slider is shown instead.
                var draft by remember { mutableFloatStateOf((cover.position ?: 0).toFloat()) }
                val hasPosition = cover.position != null
                // Follow the reported position unless the user is dragging.
                LaunchedEffect(cover.position, dragging) {
                    // The effect restarts whenever either key changes, including when dragging
                    // turns false on release. For example, a drag to 80 while the device still
                    // reports 40 snaps the slider back to 40 until a new report arrives. If the
                    // position is null, draft keeps its own value, truncated through toInt, so
                    // 63.9 becomes 63.
                    if (!dragging) draft = (cover.position ?: draft.toInt()).toFloat()
                }

                Spacer(Modifier.height(18.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.label_position),
                        style = MaterialTheme.typography.labelLarge,
                        color = brandTextSecondary,
                        modifier = Modifier.weight(1f),
                    )
                    val position = cover.position
                    Text(
                        when {
                            // During a drag the readout shows the truncated target. Otherwise it
                            // shows the reported position, and only when there is no position does
                            // it show the unknown text.
                            dragging -> stringResource(R.string.position_target, draft.toInt())
                            position != null -> stringResource(R.string.position_approx, position)
                            else -> stringResource(R.string.value_unknown)
                        },
                        color = if (hasPosition || dragging) brandText
                        else brandTextSecondary,
                        style = pergolaReadoutValue,
                    )
                }
                Spacer(Modifier.height(6.dp))
                when {
                    // No known position: show the indeterminate slider.
                    !hasPosition && !dragging -> {
                        PergolaSliderUnknown()
                        Text(
                            stringResource(R.string.position_unknown),
                            style = MaterialTheme.typography.labelSmall,
                            color = brandTextSecondary,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                    else -> {
                        // onValueChangeFinished reads draft before recomposition, so the
                        // dragged value is sent. It is truncated, so 63.9 becomes 63. After
                        // release, the slider follows the reported position again until the device
                        // reports the new one.
                        PergolaSlider(
                            value = draft,
                            onValueChange = { dragging = true; draft = it },
                            onValueChangeFinished = { dragging = false; onSetPosition(draft.toInt()) },
                            enabled = entity.available,
                        )
                        // SpaceBetween places the closed-end label at the start and the open-end
                        // label at the end, under the slider's two extremes.
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                            Text(
                                stringResource(R.string.cover_closed_end),
                                style = MaterialTheme.typography.labelSmall,
                                color = brandTextSecondary,
                            )
                            Text(
                                stringResource(R.string.cover_open_end),
                                style = MaterialTheme.typography.labelSmall,
                                color = brandTextSecondary,
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(18.dp))
            // Up / Stop / Down key rack.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // isAwning changes only the label. The icon and the onOpen callback
                // are the same for both device classes.
                PergolaControlKey(
                    icon = Icons.Filled.KeyboardArrowUp,
                    label = stringResource(if (isAwning) R.string.action_open else R.string.action_up),
                    tone = if (movement == CoverMovement.OPENING) ControlKeyTone.Active else ControlKeyTone.Neutral,
                    onClick = onOpen,
                    enabled = entity.available,
                    modifier = Modifier.weight(1f),
                )
                // Stop always passes armed = true, and only its tone changes with movement:
                // DangerArmed while opening or closing, Danger otherwise. Unlike Up and Down, it
                // ignores availability.
                PergolaControlKey(
                    icon = Icons.Filled.Stop,
                    label = stringResource(R.string.action_stop),
                    tone = if (isMoving) ControlKeyTone.DangerArmed else ControlKeyTone.Danger,
                    onClick = onStop,
                    enabled = true, // Stop is always reachable; never hide safety.
                    modifier = Modifier.weight(1f),
                    armed = true,
                )
                // Down mirrors Up. The label depends on isAwning, and the key turns Active only
                // while the movement is CLOSING.
                PergolaControlKey(
                    icon = Icons.Filled.KeyboardArrowDown,
                    label = stringResource(if (isAwning) R.string.action_close else R.string.action_down),
                    tone = if (movement == CoverMovement.CLOSING) ControlKeyTone.Active else ControlKeyTone.Neutral,
                    onClick = onClose,
                    enabled = entity.available,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** State word trailed by its dot; the dot pulses (alpha only) while moving. */
@Composable
fun StateDotLabel(label: String, dotColor: Color, pulsing: Boolean, modifier: Modifier = Modifier) {
    // The infinite transition is created only while pulsing. Alpha runs from 0.35 to 1 in 700 ms,
    // then back again, so one full cycle takes 1400 ms. When not pulsing, alpha stays at 1.
    val alpha = if (pulsing) {
        rememberInfiniteTransition(label = "dot").animateFloat(
            initialValue = 0.35f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
            label = "dot-alpha",
        ).value
    } else 1f
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(dotColor.copy(alpha = alpha))
        )
        Spacer(Modifier.width(6.dp))
        Text(
            label,
            style = MaterialTheme.typography.bodySmall,
            color = brandTextSecondary,
        )
    }
}

/** Dot color for the cover's availability and movement state. */
private fun stateDotColor(entity: Entity): Color = when {
    // Availability is checked first, so an unavailable cover is neutral even while it moves. OPEN
    // maps to brandOk. CLOSED, STOPPED, UNKNOWN and a null cover all fall through to neutral.
    !entity.available -> neutral
    entity.cover?.movement == CoverMovement.OPEN -> brandOk
    entity.cover?.movement == CoverMovement.OPENING ||
        entity.cover?.movement == CoverMovement.CLOSING -> gold
    else -> neutral
}

/**
 * The function is composable because it reads string resources. The entity should be passed, not a
 * precomputed movement, because availability and device class also choose the text.
 */
@Composable
private fun movementLabel(entity: Entity): String {
    // Unavailability wins over any movement state, the same precedence used by stateDotColor.
    if (!entity.available) return stringResource(R.string.status_unavailable)
    // ROOF_AWNING selects device_roof, and every other device class selects device_shade.
    val noun = stringResource(
        if (entity.deviceClass == DeviceClass.ROOF_AWNING) R.string.device_roof else R.string.device_shade,
    )
    // OPEN, CLOSED and STOPPED format the noun into their strings. OPENING and CLOSING take no
    // argument. UNKNOWN and a null cover show the bare noun.
    return when (entity.cover?.movement) {
        CoverMovement.OPEN -> stringResource(R.string.cover_state_open, noun)
        CoverMovement.OPENING -> stringResource(R.string.cover_state_opening)
        CoverMovement.CLOSING -> stringResource(R.string.cover_state_closing)
        CoverMovement.CLOSED -> stringResource(R.string.cover_state_closed, noun)
        CoverMovement.STOPPED -> stringResource(R.string.cover_state_stopped, noun)
        else -> noun
    }
}
