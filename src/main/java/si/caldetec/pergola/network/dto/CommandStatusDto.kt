/*
 * Serializable status record for a command, mapping snake_case JSON keys onto Kotlin properties.
 */
package si.caldetec.pergola.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only cmdId is required; every other field has a default, so a payload missing those keys still
 * decodes.
 */
@Serializable
data class CommandStatusDto(
    @SerialName("cmd_id") val cmdId: String,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("entity_id") val entityId: String? = null,
    val action: String? = null,
    val args: JsonElement? = null,
    val state: String = "",
    val result: JsonElement? = null,
    val source: String? = null,
)
