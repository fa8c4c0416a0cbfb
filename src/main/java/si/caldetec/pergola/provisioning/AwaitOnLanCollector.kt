package si.caldetec.pergola.provisioning

import kotlinx.coroutines.flow.FlowCollector

import si.caldetec.pergola.domain.model.ControllerIdentity
import si.caldetec.pergola.transport.lan.LanTarget

/**
 * Emits the only LanTarget with [key], a non-blank base URL and seen since [seenSince],
 * or null if there is none or more than one. A target still carrying the BLE name as its
 * device id is skipped.
 */
internal class AwaitOnLanCollector(
    private val downstream: FlowCollector<LanTarget?>,
    private val provisionalId: String,
    private val key: String,
    private val seenSince: Long,
) : FlowCollector<Map<String, LanTarget>> {
    override suspend fun emit(value: Map<String, LanTarget>) {
        // singleOrNull yields null both for no match and for several matches, so two targets with
        // the same key count as not yet found instead of picking one.
        downstream.emit(
            value.values.singleOrNull { t ->
                !(ControllerIdentity.isBleName(provisionalId) && t.deviceId == provisionalId) &&
                    t.endpoint.baseUrl.isNotBlank() &&
                    t.hwKey == key &&
                    t.lastSeenAt >= seenSince
            },
        )
    }
}
