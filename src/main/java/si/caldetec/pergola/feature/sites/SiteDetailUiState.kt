package si.caldetec.pergola.feature.sites

import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.model.StreamStatus

/**
 * Per-site UI state: the live device list (with resolved names) plus stream/connection
 * diagnostics for the in-use transport.
 */
data class SiteDetailUiState(
    val entities: List<Entity> = emptyList(),
    val streamStatus: StreamStatus = StreamStatus.DISCONNECTED,
    val showTransportBadge: Boolean = true,
    val commandError: String? = null,
)
