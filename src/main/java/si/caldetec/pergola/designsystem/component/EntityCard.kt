/*
 * Turns an entity into a control card whose callbacks each wrap a user action in a Command and
 * send it to the single onCommand handler, passing on the caller's modifier and transport mode.
 */
package si.caldetec.pergola.designsystem.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import si.caldetec.pergola.domain.model.Command
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.model.TransportMode

/**
 * Single entry point for rendering an entity. Dispatches to the cover or
 * light control card based on the entity's capability flags.
 */
@Composable
fun EntityCard(
    entity: Entity,
    onCommand: (Command) -> Unit,
    modifier: Modifier = Modifier,
    mode: TransportMode? = null,
    enabled: Boolean = true,
) {
    // Branch order matters: an entity flagged as both cover and light gets only the cover card,
    // and one flagged as neither renders nothing.
    when {
        // The requested position goes unchanged into Command.SetPosition.
        entity.isCover -> CoverControlCard(
            entity = entity,
            onOpen = { onCommand(Command.Open) },
            onClose = { onCommand(Command.Close) },
            onStop = { onCommand(Command.Stop) },
            onSetPosition = { onCommand(Command.SetPosition(it)) },
            modifier = modifier,
            transportMode = mode,
        )
        // Toggling resends the light's current brightness, which is null if the entity has no
        // light state, while changing the brightness always switches the light on.
        entity.isLight -> LightControlCard(
            entity = entity,
            onToggle = { onCommand(Command.SetLight(on = it, brightness = entity.light?.brightness)) },
            onBrightness = { onCommand(Command.SetLight(on = true, brightness = it)) },
            onDimDown = { onCommand(Command.DimDown) },
            onDimUp = { onCommand(Command.DimUp) },
            modifier = modifier,
            transportMode = mode,
        )
    }
}
