/*
 * Describes an edit to a device; every field defaults to null, so an edit can carry any subset of
 * these values.
 */
package si.caldetec.pergola.domain.model

data class DeviceEdit(
    val name: String? = null,
    val rfId: String? = null,
    val group: String? = null,
    val upS: Int? = null,
    val dnS: Int? = null,
)
