package si.caldetec.pergola.feature.sites

import si.caldetec.pergola.domain.repository.AppUpdate
import si.caldetec.pergola.domain.repository.CloudLinkStatus

/**
 * Defaults describe the state before anything loads: no devices, loaded false, no message, no
 * pending account work.
 */
data class ControlUiState(
    val devices: List<DeviceControl> = emptyList(),
    val loaded: Boolean = false,
    val signal: SignalState = SignalState(),
    val sliderKeys: Set<String> = emptySet(),
    val message: String? = null,
    /** Cloud link state per device id. */
    val cloudLinks: Map<String, CloudLinkStatus> = emptyMap(),
    val account: AccountUi = AccountUi(),
    // A newer app build, if one is available.
    val appUpdate: AppUpdate? = null,
    /** True while an account operation is pending. */
    val accountPending: Boolean = false,
    val takeOverDeviceId: String? = null,
)
