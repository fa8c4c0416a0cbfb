package si.caldetec.pergola.data.repository

import si.caldetec.pergola.domain.model.Command
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.transport.EntityTransport

/** Pairing-test step that sends a stop command to the current target. */
internal fun pairingTestStop(
    transport: EntityTransport,
    target: Entity,
    send: suspend (EntityTransport, Entity, Command) -> Boolean
): suspend () -> Boolean = { send(transport, target, Command.Stop) }
