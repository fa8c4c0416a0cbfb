package si.caldetec.pergola.feature.sites

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.domain.model.CommandOutcome
import si.caldetec.pergola.domain.model.CommandProgress

// Drive awaited commands from the connector's outcome stream. Outcomes are matched
// to entities by eid; an outcome without an eid or with an unknown eid is ignored.
internal class OutcomeCollector(
    private val model: ControlViewModel,
) : FlowCollector<CommandOutcome> {
    override suspend fun emit(outcome: CommandOutcome) {
        val eid = outcome.eid ?: return
        // Searches every group; the first entity with this eid wins, and an unknown eid drops the
        // outcome.
        val entity = model.rawEntities.values.flatten()
            .firstOrNull { it.eid == eid } ?: return
        when (outcome.progress) {
            CommandProgress.APPLIED -> {
                // The optimistic entry is removed before `rebuild()`, so the rebuild runs without
                // it.
                model.optimistic.remove(eid)
                model.rebuild()
            }
            CommandProgress.UNCERTAIN -> {
                // Not confirmed: keep the optimistic value and show a warning.
                model._state.update { it.copy(message = model.context.getString(R.string.error_cmd_uncertain, entity.name)) }
            }
            CommandProgress.FAILED -> {
                // Same order as APPLIED: drop the optimistic entry, rebuild, then set the failure
                // message.
                model.optimistic.remove(eid)
                model.rebuild()
                model._state.update {
                    it.copy(
                        message = model.context.getString(R.string.error_cmd_failed, entity.name),
                    )
                }
            }
            // ACCEPTED changes nothing; only APPLIED, UNCERTAIN or FAILED touch state.
            CommandProgress.ACCEPTED -> {}
        }
    }
}
