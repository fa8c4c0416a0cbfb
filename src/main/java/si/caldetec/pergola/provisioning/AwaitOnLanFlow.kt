/*
 * Passes each map from the upstream flow through AwaitOnLanCollector, so collectors see one
 * matching LAN target or null per map rather than the map itself.
 */
package si.caldetec.pergola.provisioning

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import si.caldetec.pergola.transport.lan.LanTarget

internal class AwaitOnLanFlow(
    private val upstream: Flow<Map<String, LanTarget>>,
    private val provisionalId: String,
    private val key: String,
    private val seenSince: Long,
) : Flow<LanTarget?> {
    override suspend fun collect(collector: FlowCollector<LanTarget?>) {
        upstream.collect(AwaitOnLanCollector(collector, provisionalId, key, seenSince))
    }
}
