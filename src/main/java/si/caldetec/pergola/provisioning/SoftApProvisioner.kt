/*
 * Fulfils the DeviceProvisioner contract for SoftAP without touching any device. Each suspending
 * call waits STUB_LATENCY_MS before returning Success, so callers see realistic timing and can
 * drive a full connect, scan and provision flow. No state is kept between calls, so they may come
 * in any order.
 */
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
 * Stub SoftAP provisioner: every call waits a fixed delay and reports success.
 */
@Singleton
class SoftApProvisioner @Inject constructor(
    @param:ApplicationContext private val context: Context,
) : DeviceProvisioner {

    override suspend fun connect(payload: QrPayload): DataResult<Unit> {
        delay(STUB_LATENCY_MS)
        return DataResult.Success(Unit)
    }

    override suspend fun scanWifi(): DataResult<List<WifiNetwork>> {
        // The scan always reports no networks.
        delay(STUB_LATENCY_MS)
        return DataResult.Success(emptyList())
    }

    override suspend fun provision(config: ProvisioningConfig): DataResult<String> {
        delay(STUB_LATENCY_MS)
        return DataResult.Success("")
    }

    /**
     * No connection is opened, so there is nothing to release.
     */
    override fun disconnect() = Unit

    private companion object {
        /**
         * kotlinx delay suspends without blocking a thread, and cancelling the calling coroutine
         * ends the wait early.
         */
        const val STUB_LATENCY_MS: Long = 600L
    }
}
