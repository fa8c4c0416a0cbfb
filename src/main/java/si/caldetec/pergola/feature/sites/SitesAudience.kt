package si.caldetec.pergola.feature.sites

/**
 * Audience of the Sites surface.
 */
enum class SitesAudience { MANAGER, STAFF, CUSTOMER }
