/*
 * Holds a command acknowledgement decoded from JSON.
 */
package si.caldetec.pergola.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only cmd_id is required; a missing state becomes empty and a missing topic becomes null.
 */
@Serializable
data class CommandAckDto(
    @SerialName("cmd_id") val cmdId: String,
    val state: String = "",
    val topic: String? = null,
)
