package si.caldetec.pergola.feature.sites

import androidx.compose.runtime.MutableState
import si.caldetec.pergola.domain.model.Entity

/** Adds an LED light to this roof and records whether it succeeded. */
internal suspend fun addRoofLed(
    viewModel: ControlViewModel,
    roof: Entity,
    adding: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    justAdded: MutableState<Boolean>,
) {
    val ok = viewModel.addLedLight(roof)
    adding.value = false
    // After this call failed and justAdded always hold opposite values.
    failed.value = !ok
    justAdded.value = ok
}
