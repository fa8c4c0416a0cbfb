/*
 * Applies the result of saving a device's edited configuration to the editor's form state: the
 * saving flag is always cleared, success copies each edited field into its baseline and confirms
 * with haptics, and failure records an error message.
 */
package si.caldetec.pergola.feature.sites

import androidx.compose.runtime.MutableState
import si.caldetec.pergola.designsystem.interaction.PergolaHaptics
import si.caldetec.pergola.domain.model.DeviceEdit
import si.caldetec.pergola.domain.model.Entity

internal suspend fun saveDeviceEdit(
    viewModel: ControlViewModel,
    entity: Entity,
    patch: DeviceEdit,
    haptics: PergolaHaptics,
    saveFailedMsg: String,
    saving: MutableState<Boolean>,
    name: MutableState<String>,
    baseName: MutableState<String>,
    rf: MutableState<String>,
    baseRf: MutableState<String>,
    group: MutableState<String>,
    baseGroup: MutableState<String>,
    travelUp: MutableState<String>,
    baseUp: MutableState<String>,
    travelDown: MutableState<String>,
    baseDown: MutableState<String>,
    saved: MutableState<Boolean>,
    saveError: MutableState<String?>,
) {
    val ok = viewModel.saveConfig(entity, patch)
    // Cleared before branching, so the spinner stops whether the save succeeds or fails.
    saving.value = false
    if (ok) {
        // The saved values become the new baselines, e.g. saving name "Left" sets baseName to
        // "Left".
        baseName.value = name.value
        baseRf.value = rf.value
        baseGroup.value = group.value
        baseUp.value = travelUp.value
        baseDown.value = travelDown.value
        saved.value = true
        haptics.confirm()
    } else {
        saveError.value = saveFailedMsg
    }
}
