package si.caldetec.pergola.domain.transport

import kotlinx.coroutines.flow.Flow
import si.caldetec.pergola.domain.model.ControllerIdentity
import si.caldetec.pergola.domain.model.LocalDevice

interface LanConnectivity {
    /**
     * Each value is a whole list of controllers, not a single change.
     */
    val discovered: Flow<List<DiscoveredController>>
    fun start()
    fun stop()
    suspend fun addManual(host: String)
    /** Forget the controller — stop remembering it. */
    suspend fun forget(deviceId: String)
    /** Point an already-saved LAN controller at a new [host]. */
    suspend fun changeHost(deviceId: String, host: String)
}

/**
 * Pure, unit-testable rules for the on-LAN importer and the picker liveness filter. Kept
 * Android/network-free so the matching logic is verifiable without a device.
 *
 * A locally known controller is identified by a hardware key ([ControllerIdentity.hwKey]); two
 * entries carrying the same key are the same hardware whatever they were called.
 */

/**
 * The local Device list: the union of [saved] and [discovered].
 *
 * BLE-name entries in [saved] are dropped when a non-BLE saved entry carries the same hardware key.
 * A saved entry without a host takes the host of the single non-blank-host [discovered] entry that
 * shares its hardware key; otherwise it keeps what it stored. A [discovered] entry is appended as a
 * new device unless its id or host is already saved, or its hardware key is both saved and matched
 * to a unique discovered host. Saved entries come first, then the new ones, in input order.
 */
fun unionControllers(
    saved: List<LocalDevice>,
    discovered: List<DiscoveredController>,
): List<LocalDevice> {
    val savedIds = saved.map { it.id }.toSet()
    // Blank hosts are left out so a blank discovered host never counts as already saved.
    val savedHosts = saved.map { it.host }.filter { it.isNotBlank() }.toSet()
    // Built from every saved entry, pruned BLE shells included, so their key still counts in the
    // hardware-key test below; entries without a key add nothing.
    val savedHw = saved.mapNotNull { ControllerIdentity.hwKey(it.id) }.toSet()

    // Prune redundant BLE name shells from the local list if this hardware
    // already has a proper name (e.g. from a MAC or a WiFi pairing).
    val nonBleSaved = saved.filter { !ControllerIdentity.isBleName(it.id) }
    val nonBleHws = nonBleSaved.mapNotNull { ControllerIdentity.hwKey(it.id) }.toSet()
    // A BLE entry whose key is null is always kept, since nonBleHws holds no null.
    val kept = saved.filter { !(ControllerIdentity.isBleName(it.id) && ControllerIdentity.hwKey(it.id) in nonBleHws) }

    // A saved record can be a host-less shell, yet the scan has reached exactly that machine and
    // knows its current host. Match kept (post-prune) saved rows to discovered entries by hwKey,
    // only where the hwKey maps to a single discovered host, so we can pin that host.
    val hostByHw = discovered
        .filter { it.host.isNotBlank() }
        .groupBy { it.hwKey }
        .filter { (hw, group) -> hw != null && group.size == 1 }
        .mapValues { (_, group) -> group.first().host }
    // A saved non-blank host is never replaced, even when the scan reports a different one for
    // that key.
    val fill: (LocalDevice) -> LocalDevice = { d ->
        if (d.host.isNotBlank()) {
            d
        } else {
            val h = hostByHw[ControllerIdentity.hwKey(d.id)]
            if (h != null) d.copy(host = h) else d
        }
    }
    val savedOut = kept.map(fill)

    // Discovered entries that don't match a saved id or host, and whose hwKey wasn't already
    // pinned onto a saved record, are new machines.
    val newDiscovered = discovered
        .filter { c -> c.id !in savedIds && (c.host !in savedHosts) && (c.hwKey !in savedHw || c.hwKey !in hostByHw.keys) }
    val discoveredOut = newDiscovered.map { c -> LocalDevice(id = c.id, name = c.name, host = c.host) }

    return (savedOut + discoveredOut)
}

/**
 * Whether [controller] matches one of [saved]: identical DeviceID, identical non-blank host,
 * the same controller per [ControllerIdentity.same], **or** an identical hardware key when the
 * controller has one.
 */
fun isSavedController(saved: List<LocalDevice>, controller: DiscoveredController): Boolean = saved.any { s ->
    s.id == controller.id ||
        (s.host.isNotBlank() && s.host == controller.host) ||
        ControllerIdentity.same(s.id, controller.id) ||
        (controller.hwKey != null && ControllerIdentity.hwKey(s.id) == controller.hwKey)
}
