/*
 * Holds one device record decoded from JSON with kotlinx.serialization, mapping snake_case keys to
 * Kotlin properties; only id is required.
 */
package si.caldetec.pergola.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A missing key falls back to null, false for online, or an empty entities list. rfProfile stays a
 * raw JsonElement, so it decodes whatever JSON shape it has.
 */
@Serializable
data class DeviceDto(
    val id: String,
    @SerialName("tenant_id") val tenantId: String? = null,
    @SerialName("site_id") val siteId: String? = null,
    val model: String? = null,
    val name: String? = null,
    val serial: String? = null,
    val status: String? = null,
    @SerialName("fw_version") val fwVersion: String? = null,
    @SerialName("fw_target") val fwTarget: String? = null,
    val online: Boolean = false,
    @SerialName("last_seen") val lastSeen: String? = null,
    @SerialName("rf_profile") val rfProfile: JsonElement? = null,
    val entities: List<EntityDto> = emptyList(),
)
