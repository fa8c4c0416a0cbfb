package si.caldetec.pergola.feature.sites

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Mirrors the selected id set into the UI state.
internal class SelectedIdsCollector(
    private val model: ControlViewModel,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        // The set is replaced whole, so an empty emission clears the selection.
        model._state.update { it.copy(sliderKeys = value) }
    }
}
