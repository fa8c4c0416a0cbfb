/*
 * Immutable state of the sites list screen; the defaults describe a first load: no sites, loading,
 * not refreshing, no error, customer audience.
 */
package si.caldetec.pergola.feature.sites

import si.caldetec.pergola.domain.model.Site

data class SitesListUiState(
    val sites: List<Site> = emptyList(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loadError: String? = null,
    val audience: SitesAudience = SitesAudience.CUSTOMER,
    val email: String? = null,
    val createSite: CreateSiteUiState? = null,
    val message: String? = null,
    val link: SitesLinkUiState = SitesLinkUiState()
)
