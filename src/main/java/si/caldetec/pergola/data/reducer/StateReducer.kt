package si.caldetec.pergola.data.reducer

import si.caldetec.pergola.domain.model.CoverState
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.model.LightState
import si.caldetec.pergola.domain.model.StateEvent

/**
 * Pure functional reducer that applies a single [StateEvent] to an immutable
 * snapshot of the entity list.
 *
 * [ownerDeviceId] is the deviceId to qualify bare eids (no `<deviceId>:`
 * prefix) with; pass `null` to leave bare eids untouched (matches qualified
 * eids only).
 *
 * Returns a new immutable list with only the matching entities replaced; all
 * other entities are returned by reference.
 */
object StateReducer {
    /**
     * Event types not handled below return the same list instance unchanged.
     */
    fun reduce(
        entities: List<Entity>,
        event: StateEvent,
        ownerDeviceId: String? = null,
    ): List<Entity> = when (event) {
        is StateEvent.CoverStateChanged -> {
            // Example: ownerDeviceId "d1" and eid "c3" give "d1:c3". An already qualified "d2:c3"
            // is kept as is.
            val eid = qualify(event.eid, ownerDeviceId)
            entities.mapMatching(eid) { entity ->
                if (!entity.isCover) {
                    entity
                } else {
                    // With no prior cover state, start from the event's movement. A null event
                    // position keeps the last known one.
                    entity.copy(
                        cover = (entity.cover ?: CoverState(movement = event.movement)).copy(
                            movement = event.movement,
                            position = event.position ?: entity.cover?.position,
                        ),
                    )
                }
            }
        }

        is StateEvent.LightStateChanged -> {
            val eid = qualify(event.eid, ownerDeviceId)
            entities.mapMatching(eid) { entity ->
                if (!entity.isLight) {
                    entity
                } else {
                    // Null brightness or color in the event keeps the previous value rather than
                    // clearing it.
                    entity.copy(
                        light = (entity.light ?: LightState(on = event.on)).copy(
                            on = event.on,
                            brightness = event.brightness ?: entity.light?.brightness,
                            color = event.color ?: entity.light?.color,
                        ),
                    )
                }
            }
        }

        is StateEvent.Availability -> {
            // ownerDeviceId overrides the event's deviceId. Every entity of that device gets the
            // online flag.
            val deviceId = ownerDeviceId ?: event.deviceId
            entities.map { entity ->
                if (entity.deviceId == deviceId) entity.copy(available = event.online) else entity
            }
        }

        else -> entities
    }

    /**
     * Any ':' in the eid counts as already qualified.
     */
    private fun qualify(eid: String, ownerDeviceId: String?): String =
        if (ownerDeviceId == null || eid.contains(':')) eid else "$ownerDeviceId:$eid"

    private inline fun List<Entity>.mapMatching(
        eid: String,
        transform: (Entity) -> Entity,
    ): List<Entity> = map { entity ->
        if (entity.eid == eid) transform(entity) else entity
    }
}
