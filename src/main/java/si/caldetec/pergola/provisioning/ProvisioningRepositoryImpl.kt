/*
 * Runs device onboarding as a series of calls that share one remembered QR payload and one
 * progress flow. parseQr or connect stores the payload. scanWifi and applyConfig read its
 * transport so they reach the same provisioner that connect used, and until a payload exists they
 * return a not_connected failure. claim registers the device through the cloud API and closes both
 * radio links. cancel resets progress to Idle and forgets the payload.
 */
package si.caldetec.pergola.provisioning

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

import si.caldetec.pergola.domain.model.ProvTransport
import si.caldetec.pergola.domain.model.ProvisioningConfig
import si.caldetec.pergola.domain.model.ProvisioningStep
import si.caldetec.pergola.domain.model.QrPayload
import si.caldetec.pergola.domain.model.WifiNetwork
import si.caldetec.pergola.domain.repository.ProvisioningRepository
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError
import si.caldetec.pergola.network.CloudApi
import si.caldetec.pergola.network.defaultJson
import si.caldetec.pergola.network.dto.ClaimRequestDto
import si.caldetec.pergola.network.safeApiCall

/**
 * Front for the whole onboarding flow. Picks the [DeviceProvisioner]
 * (BLE by default; SoftAP when the QR payload says so) and publishes
 * [ProvisioningStep] progress.
 */
@Singleton
class ProvisioningRepositoryImpl @Inject constructor(
    private val qrParser: QrPayloadParser,
    private val bleProvisioner: BleProvisioner,
    private val softApProvisioner: SoftApProvisioner,
    private val cloudApi: CloudApi,
) : ProvisioningRepository {

    /**
     * Holds only the newest step, so a collector that is slow to read may see a late value such as
     * Failed and miss the steps that came before it.
     */
    private val _progress = MutableStateFlow<ProvisioningStep>(ProvisioningStep.Idle)
    override val progress: Flow<ProvisioningStep> = _progress.asStateFlow()

    /**
     * Set by a successful parseQr or by connect and cleared only by cancel, so it survives both a
     * failed connect and a finished claim.
     */
    private var activePayload: QrPayload? = null

    override fun parseQr(raw: String): DataResult<QrPayload> {
        val result = qrParser.parse(raw)
        // A failed parse leaves any earlier payload in place.
        if (result is DataResult.Success) activePayload = result.data
        return result
    }

    override suspend fun connect(payload: QrPayload): DataResult<Unit> {
        // The payload is stored before connecting, so after a failed connect, scanWifi and
        // applyConfig still go ahead on that transport instead of returning not_connected.
        activePayload = payload
        _progress.value = ProvisioningStep.Connecting(payload.transport)
        val provisioner = provisioner(payload.transport)
        val result = provisioner.connect(payload)
        if (result is DataResult.Failure) {
            _progress.value = ProvisioningStep.Failed("connect failed")
        }
        return result
    }

    override suspend fun scanWifi(): DataResult<List<WifiNetwork>> {
        val payload = activePayload ?: return notConnected()
        val provisioner = provisioner(payload.transport)
        val result = provisioner.scanWifi()
        // A failed scan leaves progress unchanged, so it stays at the earlier step, for example
        // Connecting.
        if (result is DataResult.Success) {
            _progress.value = ProvisioningStep.WifiScan(result.data)
        }
        return result
    }

    override suspend fun applyConfig(config: ProvisioningConfig): DataResult<String> {
        val payload = activePayload ?: return notConnected()
        _progress.value = ProvisioningStep.SendingCredentials
        val provisioner = provisioner(payload.transport)
        val result = provisioner.provision(config)
        // Success moves to ApplyingConfig, not Done, and the provisioner's string result is passed
        // back to the caller unchanged.
        _progress.value = when (result) {
            is DataResult.Success -> ProvisioningStep.ApplyingConfig
            is DataResult.Failure -> ProvisioningStep.Failed("provision failed")
        }
        return result
    }

    override suspend fun claim(
        siteId: String,
        claimCode: String,
        nonce: String?,
    ): DataResult<String> {
        // claim does not read activePayload, so it runs even when nothing was connected.
        _progress.value = ProvisioningStep.Claiming
        return when (
            val result = safeApiCall(defaultJson) {
                cloudApi.claim(ClaimRequestDto(claimCode, siteId, nonce))
            }
        ) {
            is DataResult.Success -> {
                // Done is published before the links close, with the id the cloud returned and an
                // empty list.
                _progress.value = ProvisioningStep.Done(result.data.deviceId, emptyList())
                // Clean up radio-side state now that the cloud knows about
                // the controller. nonceConsumed=true is informational only.
                disconnect(nonceConsumed = true)
                DataResult.Success(result.data.deviceId)
            }
            is DataResult.Failure -> {
                // On failure the radio links stay open and the payload is kept, so claim can be
                // called again without reconnecting.
                _progress.value = ProvisioningStep.Failed(claimErrorText(result.error))
                result
            }
        }
    }

    override suspend fun cancel() {
        // Links close first, then progress goes to Idle and the payload is dropped, so later scans
        // fail with not_connected until connect is called again.
        disconnect(nonceConsumed = false)
        _progress.value = ProvisioningStep.Idle
        activePayload = null
    }

    // nonceConsumed is not used; both transports are always disconnected.
    private fun disconnect(nonceConsumed: Boolean) {
        bleProvisioner.disconnect()
        softApProvisioner.disconnect()
    }

    private fun provisioner(transport: ProvTransport): DeviceProvisioner =
        when (transport) {
            // Only SOFTAP picks SoftAP; every other transport value falls through to BLE.
            ProvTransport.SOFTAP -> softApProvisioner
            else -> bleProvisioner
        }

    /**
     * Built locally without any request being made; the type parameter lets scanWifi and
     * applyConfig both return it.
     */
    private fun <T> notConnected(): DataResult<T> = DataResult.Failure(
        PergolaError.Api(
            0,
            code = "not_connected",
            message = "No device connected",
        )
    )

    /**
     * For example, an Api error with code "already_claimed" gives the already-claimed text, an Api
     * error with an unknown code and a null message gives "Claim failed.", and any non-Api error
     * gives the connection hint.
     */
    private fun claimErrorText(error: PergolaError): String =
        when (error) {
            is PergolaError.Api -> when (error.code) {
                "bad_code" -> "The claim code is invalid."
                "already_claimed" -> "This controller is already claimed."
                "nonce_expired" -> "Proof-of-presence expired — re-scan and retry."
                else -> error.message ?: "Claim failed."
            }
            else -> "Claim failed — check your connection."
        }
}
