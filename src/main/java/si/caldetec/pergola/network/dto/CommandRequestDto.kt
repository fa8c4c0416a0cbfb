/*
 * Serializable command request holding an action name plus named JSON arguments, which decode as
 * an empty map when absent.
 */
package si.caldetec.pergola.network.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class CommandRequestDto(
    val action: String,
    val args: Map<String, JsonElement> = emptyMap(),
)
