/*
 * Describes a site; omitted values default to UTC, zero counts, offline and CLOUD mode.
 */
package si.caldetec.pergola.domain.model

data class Site(
    val id: String,
    val name: String,
    val address: String? = null,
    val timezone: String = "UTC",
    val deviceCount: Int = 0,
    val entityCount: Int = 0,
    val online: Boolean = false,
    val mode: OperatingMode = OperatingMode.CLOUD,
)
