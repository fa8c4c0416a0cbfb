package si.caldetec.pergola.provisioning

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import si.caldetec.pergola.domain.model.ProvisioningConfig
import si.caldetec.pergola.domain.model.QrPayload
import si.caldetec.pergola.domain.model.WifiNetwork
import si.caldetec.pergola.domain.util.DataResult

/**
 * Stub [DeviceProvisioner] for BLE (Co-Presence) onboarding.
 *
 * It never touches the network: `connect()` and `provision()` only wait a
 * fixed latency, `scanWifi()` returns an empty list and `provision()` returns
 * a fixed nonce.
 */
@Singleton
class BleProvisioner @Inject constructor(
    @ApplicationContext private val context: Context,
) : DeviceProvisioner {

    /**
     * Never fails, whatever the payload holds.
     */
    override suspend fun connect(payload: QrPayload): DataResult<Unit> {
        delay(STUB_LATENCY_MS)
        return DataResult.Success(Unit)
    }

    /**
     * Returns at once; no delay is applied here.
     */
    override suspend fun scanWifi(): DataResult<List<WifiNetwork>> {
        return DataResult.Success(emptyList())
    }

    /**
     * Ignores config and never fails; every call yields the same nonce.
     */
    override suspend fun provision(config: ProvisioningConfig): DataResult<String> {
        delay(STUB_LATENCY_MS)
        return DataResult.Success(STUB_NONCE)
    }

    override fun disconnect() {
        // Nothing to close in the stub.
    }

    private companion object {
        // Fixed nonce returned by the stubbed [provision].
        const val STUB_NONCE = "stub-copresence-nonce"
        /**
         * Used by connect and provision, so a full flow waits at least 1.2 s.
         */
        const val STUB_LATENCY_MS = 600L
    }
}
