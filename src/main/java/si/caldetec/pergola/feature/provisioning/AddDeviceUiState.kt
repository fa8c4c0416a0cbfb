/*
 * Immutable state of the add-device wizard: site list and choice, new-site entry, claim code,
 * scanner and error flags, and the success result.
 */
package si.caldetec.pergola.feature.provisioning

import si.caldetec.pergola.domain.model.Site

data class AddDeviceUiState(
    val page: WizardPage = WizardPage.SITE,

    val sitesLoading: Boolean = true,
    val sitesError: String? = null,
    val sites: List<Site> = emptyList(),
    val selectedSiteId: String? = null,

    val newSiteMode: Boolean = false,
    val newSiteName: String = "",
    val creatingSite: Boolean = false,

    // Claim.
    val claimCode: String = "",

    val scannerOpen: Boolean = false,
    val error: String? = null,
    val retryable: Boolean = false,

    // Success.
    val doneDeviceId: String? = null,
    val doneSiteName: String? = null,
) {
    /**
     * Looked up again on each read; null if no id is chosen or the id matches no loaded site.
     */
    val selectedSite: Site? get() = sites.firstOrNull { it.id == selectedSiteId }
}
