/*
 * Resumes a suspended Wi-Fi scan with either the mapped network list or an Unknown error carrying
 * the exception.
 */
package si.caldetec.pergola.provisioning

import com.espressif.provisioning.WiFiAccessPoint
import com.espressif.provisioning.listeners.WiFiScanListener

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import si.caldetec.pergola.domain.model.WifiNetwork
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError

internal class WifiScanCallback(
    private val cont: CancellableContinuation<DataResult<List<WifiNetwork>>>,
) : WiFiScanListener {
    override fun onWifiListReceived(wifiList: ArrayList<WiFiAccessPoint>) {
        // Any nonzero security value counts as secured, so only zero is reported as open.
        val networks =
            wifiList.map { ap ->
                WifiNetwork(ssid = ap.wifiName, rssi = ap.rssi, secure = ap.security != 0)
            }
        // The isActive check skips a continuation that has already been cancelled or resumed.
        if (cont.isActive) cont.resume(DataResult.Success(networks))
    }

    override fun onWiFiScanFailed(e: Exception?) {
        if (cont.isActive) cont.resume(DataResult.Failure(PergolaError.Unknown(e)))
    }
}
