package si.caldetec.pergola.feature.settings

import si.caldetec.pergola.domain.model.ControllerInfo

/** Connectivity section: controller identity/reachability
 *  + Wi-Fi status and re-provisioning state. */
data class ConnectivityUiState(
    val hasController: Boolean = false,
    val deviceId: String? = null,
    val info: ControllerInfo? = null,
    val loading: Boolean = true,
    val reachable: Boolean = false,
    val wifiBusy: Boolean = false,
    val wifiMessage: String? = null,
    val reprovisioning: Boolean = false
)
