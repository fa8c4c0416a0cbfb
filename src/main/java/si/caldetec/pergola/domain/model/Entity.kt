package si.caldetec.pergola.domain.model

/**
 * An entity with its cover or light state and optional cloud and RF fields.
 */
data class Entity(
    val eid: String,
    val deviceId: String,
    val type: EntityType,
    val deviceClass: DeviceClass,
    val name: String,
    val available: Boolean = true,
    val cloudId: String? = null,
    val uid: String? = null,
    val objectId: String? = null,
    val capabilities: Set<String> = emptySet(),
    val cover: CoverState? = null,
    val light: LightState? = null,
    val rfId: String? = null,
    val group: Int? = null,
    val travelUpS: Int? = null,
    val travelDownS: Int? = null,
) {
    /**
     * Decided by type alone; cover may still be null even when this is true.
     */
    val isCover get() = type == EntityType.COVER
    /**
     * Exactly one of isCover and isLight holds, because EntityType has only two values.
     */
    val isLight get() = type == EntityType.LIGHT
}
