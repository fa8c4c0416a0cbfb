/*
 * Renders one light entity as a card with a header row (tappable icon, name, status dot, optional
 * transport badge, power Switch), a pair of dim buttons and, unless the lamp is pure on/off, a
 * brightness readout with a slider. The card never changes the entity itself. Taps on the icon,
 * switch and dim buttons fire a haptic tap and then forward to the caller's callbacks, so what is
 * shown changes only when the caller supplies a new entity. The slider works on a local draft
 * value that follows the reported brightness except while dragging. It reports a clamped level
 * once, when the drag ends.
 */
package si.caldetec.pergola.designsystem.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.interaction.rememberPergolaHaptics
import si.caldetec.pergola.designsystem.theme.Amber
import si.caldetec.pergola.designsystem.theme.BrandSurface2
import si.caldetec.pergola.designsystem.theme.BrandText
import si.caldetec.pergola.designsystem.theme.BrandTextSecondary
import si.caldetec.pergola.designsystem.theme.Neutral
import si.caldetec.pergola.designsystem.theme.OnGold
import si.caldetec.pergola.designsystem.theme.PergolaSpacing
import si.caldetec.pergola.designsystem.theme.pergolaReadoutValue
import si.caldetec.pergola.domain.model.ColorMode
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.model.TransportMode

/**
 * Light tile: a single card showing the real state (icon, name, status, ON/OFF)
 * with the **device power [Switch]** as the primary on/off control, plus
 * DIM‑DOWN / DIM‑UP buttons and a slider for continuous brightness.
 */
@Composable
fun LightControlCard(
    entity: Entity,
    onToggle: (Boolean) -> Unit,
    onBrightness: (Int) -> Unit,
    onDimDown: () -> Unit,
    onDimUp: () -> Unit,
    modifier: Modifier = Modifier,
    transportMode: TransportMode? = null,
    showTransportBadge: Boolean = true,
) {
    val haptics = rememberPergolaHaptics()
    val light = entity.light
    // A missing light section or a null on flag both count as off, so the switch, status and
    // readout all treat such a lamp as off.
    val on = light?.on == true
    // Hide the brightness readout/slider only when the lamp is a pure on/off lamp
    // (every reported color mode is NONE). Empty color modes count as dimmable.
    val supportsBrightness =
        light != null && (light.supportedColorModes.isEmpty() || light.supportedColorModes.any { it != ColorMode.NONE })
    // Dimmable lamp whose backend didn't report `brightness`: the slider is replaced
    // by a disabled placeholder and a hint is shown.
    val brightnessKnown = light?.brightness != null
    PergolaPanel(modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Column(modifier = Modifier.padding(PergolaSpacing.cardPadding)) {
            // Primary control: the real power state + a Switch.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                DeviceIcon(
                    deviceClass = entity.deviceClass,
                    available = entity.available,
                    isOn = on,
                    modifier =
                        Modifier.clickable(enabled = entity.available) {
                            // The request is the opposite of the reported state, not a locally
                            // flipped flag, so the icon and switch change only after a new entity
                            // arrives.
                            haptics.tap()
                            onToggle(!on)
                        },
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        text = entity.name,
                        color = if (entity.available) BrandText else BrandTextSecondary,
                        maxLines = 2,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(2.dp))
                    // Unavailability is checked first, so a lamp that still reports on but is
                    // unavailable shows the unavailable status.
                    val status =
                        when {
                            !entity.available -> stringResource(R.string.status_unavailable)
                            on -> stringResource(R.string.status_on)
                            else -> stringResource(R.string.status_off)
                        }
                    // The amber dot needs both on and available. An unavailable lamp that reports
                    // on gets the neutral dot, matching its status text.
                    StateDotLabel(label = status, dotColor = if (on && entity.available) Amber else Neutral, pulsing = false)
                }
                // Transport-mode badge (micro) just before the power switch.
                if (showTransportBadge && transportMode != null) {
                    // Both the flag and a non-null mode are needed. A null mode hides the badge
                    // even when showTransportBadge is true.
                    TransportBadge(mode = transportMode, modifier = Modifier.padding(start = 6.dp, end = 8.dp))
                }
                // The checked state is driven only by the entity. The new value from the gesture
                // goes to onToggle, and the switch shows it only once the caller passes an updated
                // entity.
                Switch(
                    checked = on,
                    onCheckedChange = {
                        haptics.tap()
                        onToggle(it)
                    },
                    enabled = entity.available,
                    colors =
                        SwitchDefaults.colors(
                            checkedThumbColor = OnGold,
                            checkedTrackColor = Amber,
                            checkedBorderColor = Amber,
                            uncheckedThumbColor = BrandTextSecondary,
                            uncheckedTrackColor = BrandSurface2,
                            uncheckedBorderColor = Neutral,
                        ),
                )
            }

            Spacer(Modifier.height(14.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both dim buttons are gated on availability alone, so they stay enabled while the
                // lamp is off. Each forwards a step request with no value.
                OutlinedButton(onClick = {
                    haptics.tap()
                    onDimDown()
                }, enabled = entity.available, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.action_dim_down))
                }
                OutlinedButton(onClick = {
                    haptics.tap()
                    onDimUp()
                }, enabled = entity.available, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.action_dim_up))
                }
            }
            // Per-lamp brightness row. Omitted for pure on/off lamps. The readout
            // shows a dash for a dimmable lamp with no reported level.
            if (supportsBrightness) {
                // Both states are remembered inside this branch. If supportsBrightness turns false
                // they leave composition, and they start over when the row comes back.
                var dragging by remember { mutableStateOf(false) }
                // With no reported brightness the draft starts at 0.
                var draft by remember { mutableFloatStateOf((light?.brightness ?: 0).toFloat()) }
                // This effect is keyed on both the reported level and dragging. It resyncs the
                // draft whenever a new level arrives and again right after a drag ends. For
                // example, with 40 reported, a drag to 70 sends 70 on release, and then the draft
                // snaps back to 40 until an entity reporting 70 arrives. A null level leaves the
                // draft unchanged.
                LaunchedEffect(light?.brightness, dragging) {
                    if (!dragging) light?.brightness?.let { draft = it.toFloat() }
                }
                Spacer(Modifier.height(18.dp))
                // The whole row drops to 45% opacity when the lamp is off or unavailable.
                Row(
                    modifier = Modifier.fillMaxWidth().alpha(if (on && entity.available) 1f else 0.45f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.label_brightness),
                        style = MaterialTheme.typography.labelLarge,
                        color = BrandTextSecondary,
                        modifier = Modifier.weight(1f),
                    )
                    // Off takes priority even mid-drag. While dragging the draft is truncated, so
                    // 63.8 shows 63. A known level shows the reported value, and a dimmable lamp
                    // with no level shows a dash.
                    val readout =
                        when {
                            !on -> stringResource(R.string.status_off)
                            dragging -> stringResource(R.string.percent_value, draft.toInt())
                            brightnessKnown -> stringResource(R.string.percent_value, light?.brightness ?: 0)
                            else -> "—"
                        }
                    Text(
                        text = readout,
                        style = pergolaReadoutValue,
                        color = if (on) BrandText else BrandTextSecondary,
                    )
                }
                Spacer(Modifier.height(6.dp))
                // Because && binds tighter than ||, this reads (on && brightnessKnown) ||
                // dragging. The dragging term keeps the real slider composed for the rest of a
                // drag even if the entity turns off or loses its level mid-gesture.
                if (on && brightnessKnown || dragging) {
                    // Each move marks dragging and updates only the draft. onBrightness is called
                    // once, on release, with the draft truncated and then clamped to 1..100, so a
                    // release at 0.4 sends 1.
                    PergolaSlider(
                        value = draft,
                        onValueChange = {
                            dragging = true
                            draft = it
                        },
                        onValueChangeFinished = {
                            dragging = false
                            onBrightness(draft.toInt().coerceIn(1, 100))
                        },
                        enabled = entity.available && on,
                        thumbColor = Amber,
                        activeTrackColor = Amber,
                    )
                } else {
                    // Unknown level (dimmable, no reported level) or off: a disabled,
                    // visible (dim) placeholder slider that can't be interacted with.
                    PergolaSliderUnknown()
                    // The hint appears only for a lamp that is on but has no reported level. An
                    // off lamp gets just the dim placeholder.
                    if (on && !brightnessKnown) {
                        Text(
                            text = stringResource(R.string.brightness_unknown),
                            style = MaterialTheme.typography.labelSmall,
                            color = BrandTextSecondary,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                }
            }
        }
    }
}
