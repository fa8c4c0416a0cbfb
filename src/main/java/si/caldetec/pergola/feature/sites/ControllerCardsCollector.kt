package si.caldetec.pergola.feature.sites

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import si.caldetec.pergola.domain.transport.ControllerCard

/** Swaps in the new list of controller cards and reconciles per-device loops/caches. */
internal class ControllerCardsCollector(private val viewModel: ControlViewModel) : FlowCollector<List<ControllerCard>> {
    override suspend fun emit(cards: List<ControllerCard>) {
        // Replace the directory (added devices appear, removed ones vanish);
        // preserve the loading/reachability/path of devices that remain.
        viewModel.cards.keys.retainAll(cards.map { it.id })
        cards.forEach { viewModel.cards[it.id] = it }
        // Snapshot taken before the update so surviving devices keep their previous state.
        val existing = viewModel._state.value.devices.associateBy { it.device.id }
        viewModel._state.update {
            it.copy(devices = cards.map { card ->
                val old = existing[card.id]
                DeviceControl(
                    device = card.device,
                    entities = viewModel.overlay(card.id),
                    loading = old?.loading ?: true,
                    reachable = old?.reachable ?: true,
                    // Keep the last known path.
                    path = old?.path,
                    cloudId = card.cloud?.deviceId,
                    cloudOnly = card.cloudOnly,
                )
            }, loaded = true)
        }
        // Remember cloud links, kick a one-shot fetch for devices we have
        // no row for yet, then forget state for devices that have been removed.
        viewModel.rememberCloudLinks(cards)
        // Only cards with no raw entity row get a one-shot fetch, so known devices aren't
        // refetched on every list change.
        cards.filterNot { viewModel.rawEntities.keys.contains(it.id) }.forEach { viewModel.refresh(it.id) }
        val ids = cards.map { it.id }.toSet()
        viewModel.rawEntities.keys.retainAll(ids)
        viewModel.polling.keys.retainAll(ids)
        viewModel.lanDown.keys.retainAll(ids)
        viewModel.lastLanProbe.keys.retainAll(ids)
        viewModel.lastFetch.keys.retainAll(ids)
        viewModel.lastAnswer.keys.retainAll(ids)
        viewModel.eagerCloud.retainAll(ids)
        viewModel.cloudEntityIds.keys.retainAll(ids)
        // Keys look like "id:rest"; "abc:x" survives while "abc" is a card. A key without a colon
        // is compared whole.
        viewModel.optimistic.keys.removeAll { it.substringBefore(':') !in ids }
    }
}
