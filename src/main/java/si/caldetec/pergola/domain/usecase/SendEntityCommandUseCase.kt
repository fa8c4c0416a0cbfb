package si.caldetec.pergola.domain.usecase

import javax.inject.Inject
import si.caldetec.pergola.domain.model.Command
import si.caldetec.pergola.domain.model.CommandAck
import si.caldetec.pergola.domain.model.CoverMovement
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.repository.EntityRepository
import si.caldetec.pergola.domain.util.DataResult

/**
 * Sends commands for an [Entity] through the [EntityRepository], clamping position and
 * brightness to 0..100 first.
 */
class SendEntityCommandUseCase
@Inject
constructor(
    private val entities: EntityRepository,
) {
    suspend operator fun invoke(entity: Entity, command: Command): DataResult<CommandAck> {
        // Out-of-range values are clamped, not rejected: a position of 120 is sent as 100, and -5
        // as 0. A null brightness stays null.
        val clamped =
            when (command) {
                is Command.SetPosition -> command.copy(position = command.position.coerceIn(0, 100))
                is Command.SetLight ->
                    command.copy(brightness = command.brightness?.coerceIn(0, 100))
                else -> command
            }
        return entities.sendCommand(entity, clamped)
    }

    /**
     * Tap-to-toggle action: stop a cover that is moving; otherwise close it when it is at
     * least half open, else open it.
     */
    fun toggleTarget(entity: Entity): Command {
        // An entity with no cover reads as closed and not moving, so it toggles to Open.
        val position = entity.cover?.position ?: 0
        val movement = entity.cover?.movement
        return when {
            movement == CoverMovement.OPENING || movement == CoverMovement.CLOSING -> Command.Stop
            // Exactly 50 counts as open enough to close.
            position >= 50 -> Command.Close
            else -> Command.Open
        }
    }
}
