package si.caldetec.pergola.network.dto

import kotlinx.serialization.Serializable

/** The `{"ok":bool}` envelope. */
@Serializable
data class LanOkDto(
    val ok: Boolean = false,
)
