package si.caldetec.pergola.network.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A device-management envelope: the operation name and its untyped JSON arguments.
 */
@Serializable
data class ManageRequestDto(
    val op: String,
    val args: Map<String, JsonElement> = emptyMap(),
)
