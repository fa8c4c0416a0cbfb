package si.caldetec.pergola.feature.provisioning

import si.caldetec.pergola.domain.model.ProvisionableDevice
import si.caldetec.pergola.domain.model.WifiNetwork
import si.caldetec.pergola.domain.repository.CloudLinkStatus

/** Snapshot of the whole provisioning wizard. */
data class ProvisionUiState(
    val step: ProvStep = ProvStep.SCAN,
    val scanning: Boolean = false,
    val devices: List<ProvisionableDevice> = emptyList(),
    val selectedDevice: ProvisionableDevice? = null,
    val wifiNetworks: List<WifiNetwork> = emptyList(),
    val ssid: String = "",
    val password: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val doneDeviceId: String? = null,
    val doneIp: String? = null,
    val doneName: String? = null,
    val doneOnLan: Boolean = false,
    val cloudNote: ProvCloudNote = ProvCloudNote.NONE,
    val diag: String = "",
    val cloudStatus: CloudLinkStatus? = null
)
