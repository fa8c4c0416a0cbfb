package si.caldetec.pergola.data.repository

import si.caldetec.pergola.domain.model.Command
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.transport.EntityTransport

/** Pairing-test step that switches the target's light off. */
internal fun pairingTestOff(
    transport: EntityTransport,
    target: Entity,
    send: suspend (EntityTransport, Entity, Command) -> Boolean
): suspend () -> Boolean = { send(transport, target, Command.SetLight(false)) }
