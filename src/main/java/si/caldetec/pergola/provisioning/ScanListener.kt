/*
 * Collects BLE scan callbacks into a channel of device lists. Discoveries accumulate in the shared
 * found map keyed by address, and each one re-sends the whole list. A start failure, completion or
 * error sends once more and closes the channel.
 */
package si.caldetec.pergola.provisioning

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult

import com.espressif.provisioning.listeners.BleScanListener

import java.util.LinkedHashMap

import kotlinx.coroutines.channels.ProducerScope

import si.caldetec.pergola.domain.model.ProvisionableDevice
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError

internal class ScanListener(
    private val producer: ProducerScope<DataResult<List<ProvisionableDevice>>>,
    private val provisioner: EspBleProvisioner,
    private val found: LinkedHashMap<String, ProvisionableDevice>,
) : BleScanListener {
    override fun scanStartFailed() {
        producer.trySend(DataResult.Failure(PergolaError.Unreachable()))
        producer.close()
    }

    override fun onPeripheralFound(
        device: BluetoothDevice,
        scanResult: ScanResult,
    ) {
        // A peripheral with no name in its scan record or on the device is dropped. runCatching
        // covers device.name throwing, such as a SecurityException when Bluetooth permission is
        // missing.
        val advertisedName =
            scanResult.scanRecord?.deviceName
                ?: runCatching { device.name }.getOrNull()
                ?: return
        val service = scanResult.scanRecord?.serviceUuids?.firstOrNull()?.toString()
        // Keeps the device and its first advertised service UUID on the provisioner under the same
        // address key as the list entry.
        provisioner.handles[device.address] = EspBleProvisioner.BleHandle(device, service)
        // A repeat address replaces the entry but keeps its first-seen position: A, B, then A
        // again yields [A, B].
        found[device.address] = ProvisionableDevice(name = advertisedName, address = device.address)
        // trySend does not suspend, and a failed send is ignored.
        producer.trySend(DataResult.Success(found.values.toList()))
    }

    override fun scanCompleted() {
        producer.trySend(DataResult.Success(found.values.toList()))
        producer.close()
    }

    override fun onFailure(e: Exception?) {
        producer.trySend(DataResult.Failure(PergolaError.Unknown(e)))
        producer.close()
    }
}
