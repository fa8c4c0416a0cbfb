package si.caldetec.pergola.domain.repository

import kotlinx.coroutines.flow.Flow
import si.caldetec.pergola.domain.model.ProvisioningConfig
import si.caldetec.pergola.domain.model.ProvisioningStep
import si.caldetec.pergola.domain.model.QrPayload
import si.caldetec.pergola.domain.model.WifiNetwork
import si.caldetec.pergola.domain.util.DataResult

/**
 * Controller provisioning: parse a QR code, connect, scan Wi-Fi, apply config, claim; cancel stops
 * mid-flow.
 */
interface ProvisioningRepository {

    /**
     * Steps of the running provisioning flow.
     */
    val progress: Flow<ProvisioningStep>

    /** Parse a scanned QR code into a [QrPayload]. */
    fun parseQr(raw: String): DataResult<QrPayload>

    /**
     * Connects to the controller that a parsed QR payload describes.
     */
    suspend fun connect(payload: QrPayload): DataResult<Unit>

    suspend fun scanWifi(): DataResult<List<WifiNetwork>>

    /** Push config to the controller. */
    suspend fun applyConfig(config: ProvisioningConfig): DataResult<String>

    /** Claim the controller for [siteId] with [claimCode]. */
    suspend fun claim(siteId: String, claimCode: String, nonce: String?): DataResult<String>

    /** Stop provisioning mid-flow. */
    suspend fun cancel()
}
