/*
 * Holds the cloud-link search screen state, including a pending take-over.
 */
package si.caldetec.pergola.feature.sites

import si.caldetec.pergola.domain.repository.CloudLinkStatus

data class SitesLinkUiState(
    val searching: Boolean = false,
    val status: CloudLinkStatus? = null,
    val noneFound: Boolean = false,
    /** Non-null while a take-over awaits confirmation. */
    val takeOverDeviceId: String? = null,
) {
    /**
     * A null status counts as not busy.
     */
    val busy: Boolean get() = searching || status?.busy == true
}
