/*
 * Pairs a Site with its devices; Site.deviceCount is stored separately from this list.
 */
package si.caldetec.pergola.domain.model

data class SiteDetail(
    val site: Site,
    val devices: List<Device>,
)
