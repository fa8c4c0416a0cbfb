package si.caldetec.pergola.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Entity as sent over the network. The kind is an open `String` and params, capabilities
 * and state are kept as raw `JsonElement`s.
 */
@Serializable
data class EntityDto(
    val id: String,
    @SerialName("device_id") val deviceId: String? = null,
    val kind: String,
    val name: String = "",
    @SerialName("object_id") val objectId: String = "",
    @SerialName("rf_bus") val rfBus: String? = null,
    @SerialName("rf_address") val rfAddress: String? = null,
    @SerialName("rf_params") val rfParams: JsonElement? = null,
    val capabilities: JsonElement? = null,
    val state: JsonElement? = null,
)
