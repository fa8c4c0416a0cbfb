package si.caldetec.pergola.feature.settings

import si.caldetec.pergola.domain.model.ControllerInfo

/** Connectivity section: controller identity/reachability
 *  + Wi-Fi status and re-provisioning state. */
data class ConnectivityUiState(
    val hasController: Boolean = false,
    val controllerId: String? = null,
    val info: ControllerInfo? = null,
    val checking: Boolean = true,
    val online: Boolean = false,
    val reconnecting: Boolean = false,
    val statusMessage: String? = null,
    val reprovisioning: Boolean = false
)
