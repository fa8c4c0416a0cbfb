/*
 * Device record needing only id and name; other fields default to empty strings, null or zero.
 */
package si.caldetec.pergola.domain.model

data class LocalDevice(
    val id: String,
    val name: String,
    val host: String = "",
    val ssid: String = "",
    val password: String? = null,
    val addedAtEpochMs: Long = 0,
    val cloudId: String? = null,
)
