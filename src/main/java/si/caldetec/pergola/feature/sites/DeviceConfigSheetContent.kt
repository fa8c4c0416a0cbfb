/*
 * Draws the body of a device settings sheet from state holders owned by the caller, and writes
 * user input back into them. When the device isn't manageable, the sheet stops after the header,
 * the explanation and an optional slider switch. Otherwise it adds name, travel-time and advanced
 * fields, a Save button and a remove action. Save checks each field against its matching base
 * holder, sends only the differing values as a DeviceEdit, and passes the work to saveDeviceEdit
 * on the given scope. savingState, saveErrorState and savedState link that save to the button's
 * spinner and the status line below it.
 */
package si.caldetec.pergola.feature.sites

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.component.DeviceIcon
import si.caldetec.pergola.designsystem.interaction.PergolaHaptics
import si.caldetec.pergola.domain.model.DeviceClass
import si.caldetec.pergola.domain.model.DeviceEdit
import si.caldetec.pergola.domain.model.Entity

/**
 * Every field is a constructor argument and the class keeps no state of its own. Writes to the
 * MutableState holders therefore land in the caller's state, and plain values such as dirty,
 * showSlider and pairingBusy only change when the caller builds this again with new arguments.
 */
internal class DeviceConfigSheetContent(
    private val manageable: Boolean,
    private val entity: Entity,
    private val nameState: MutableState<String>,
    private val travelUpState: MutableState<String>,
    private val viewModel: ControlViewModel,
    private val travelDownState: MutableState<String>,
    private val rfState: MutableState<String>,
    private val groupState: MutableState<String>,
    private val pairingBusy: Boolean,
    private val onLan: Boolean,
    private val dirty: Boolean,
    private val baseNameState: MutableState<String>,
    private val baseUpState: MutableState<String>,
    private val baseDownState: MutableState<String>,
    private val saveErrorState: MutableState<String?>,
    private val invalidInputMsg: String,
    private val baseRfState: MutableState<String>,
    private val baseGroupState: MutableState<String>,
    private val savingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val savedState: MutableState<Boolean>,
    private val haptics: PergolaHaptics,
    private val saveFailedMsg: String,
    private val showSlider: Boolean,
    private val roofPairState: State<RoofPairState>,
    private val confirmRemoveState: MutableState<Boolean>,
) {
    @Suppress("LongMethod")
    @Composable
    fun ColumnScope.invoke() {
        // verticalScroll comes before the paddings, so the insets and margins scroll with the
        // content. navigationBarsPadding and imePadding keep the fields and buttons above the
        // system bar and the keyboard, and the extra 16.dp sits below those insets.
        Column(
            modifier =
                Modifier.fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp)
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(bottom = 16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // position is null unless the entity has a cover, and isOn is true only when a
                // light part exists and reports on.
                DeviceIcon(
                    deviceClass = entity.deviceClass,
                    position = entity.cover?.position,
                    isOn = entity.light?.on == true,
                    size = 40.dp,
                )
                Spacer(Modifier.size(12.dp))
                Column {
                    Text(entity.name, style = MaterialTheme.typography.titleLarge)
                    Text(
                        entity.deviceClass.label(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            if (!manageable) {
                // Not manageable: only the slider visibility can be changed here; the text explains why.
                Spacer(Modifier.height(20.dp))
                Text(
                    stringResource(R.string.cloud_settings_offline),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A null cover counts as positionable through the ?: true fallback, so only a
                // cover reporting supportsPosition = false loses the switch. The manageable branch
                // further down checks isCover alone.
                if (entity.isCover && (entity.cover?.supportsPosition ?: true)) {
                    Spacer(Modifier.height(24.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                stringResource(R.string.cfg_show_slider),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            Text(
                                stringResource(R.string.cfg_show_slider_desc),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // The switch calls the view model at once, outside the Save flow and the
                        // dirty check. Its checked value comes from showSlider, so it only flips
                        // when the caller passes the new value back in.
                        Switch(
                            checked = showSlider,
                            onCheckedChange = { viewModel.setPositionSliderVisible(entity, it) },
                        )
                    }
                }
                Spacer(Modifier.height(24.dp))
                // Leaving the Column lambda early means nothing below is drawn for an unmanageable
                // device: no fields, no Save button and no remove button.
                return@Column
            }

            Spacer(Modifier.height(24.dp))
            SheetLabel(stringResource(R.string.label_name))
            // The raw text is stored as typed; trimming only happens at save time, both for the
            // comparison and for the name that is sent.
            OutlinedTextField(
                value = nameState.value,
                onValueChange = { nameState.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.label_name)) },
                singleLine = true,
            )
            if (entity.isCover) {
                Spacer(Modifier.height(24.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            stringResource(R.string.cfg_show_slider),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Text(
                            stringResource(R.string.cfg_show_slider_desc),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Switch(
                        checked = showSlider,
                        onCheckedChange = { viewModel.setPositionSliderVisible(entity, it) },
                    )
                }
                Spacer(Modifier.height(24.dp))
                SheetLabel(stringResource(R.string.cfg_travel_time))
                // Each travel field edits its own text holder. Its buttons move the cover (open
                // for up, close for down) and stop it through the view model; these commands take
                // effect at once and do not change the text.
                TravelField(
                    label = stringResource(R.string.action_up),
                    value = travelUpState.value,
                    onChange = { travelUpState.value = it },
                    onClick = { viewModel.open(entity) },
                    onStop = { viewModel.stop(entity) },
                )
                Spacer(Modifier.height(12.dp))
                TravelField(
                    label = stringResource(R.string.action_down),
                    value = travelDownState.value,
                    onChange = { travelDownState.value = it },
                    onClick = { viewModel.close(entity) },
                    onStop = { viewModel.stop(entity) },
                )
            }
            Spacer(Modifier.height(16.dp))
            // The RF and group text are edited through these setters, and the Save click later
            // compares them with baseRfState and baseGroupState.
            AdvancedSection(
                entity = entity,
                rf = rfState.value,
                onRf = { rfState.value = it },
                group = groupState.value,
                onGroup = { groupState.value = it },
                viewModel = viewModel,
                pair = roofPairState.value,
                pairingBusy = pairingBusy,
                onLan = onLan,
            )
            Spacer(Modifier.height(24.dp))
            // dirty comes from the caller, and savingState blocks a second tap while a save is
            // still running.
            val canSave = dirty && !savingState.value
            // Validation fails on three cases: a changed name that is blank, or a changed,
            // non-blank travel time that isn't an integer. For example, with baseUp "30" and input
            // "3x", sameUp is false and up is null, so the save is refused. A cleared travel field
            // is blank, so it gives null and passes; it is sent the same as an unchanged one.
            // "Roof " against base "Roof" trims to an equal name, so no name is sent.
            Button(
                onClick = {
                    val sameName = nameState.value.trim() == baseNameState.value.trim()
                    val sameUp = travelUpState.value == baseUpState.value
                    val sameDown = travelDownState.value == baseDownState.value
                    val up = if (sameUp || travelUpState.value.isBlank()) null else travelUpState.value.toIntOrNull()
                    val down = if (sameDown || travelDownState.value.isBlank()) null else travelDownState.value.toIntOrNull()
                    val invalid = (!sameName && nameState.value.isBlank()) ||
                        (!sameUp && travelUpState.value.isNotBlank() && up == null) ||
                        (!sameDown && travelDownState.value.isNotBlank() && down == null)
                    if (invalid) {
                        // savingState is left alone here, so the button stays enabled and the user
                        // can correct the input and try again.
                        saveErrorState.value = invalidInputMsg
                        return@Button
                    }
                    val edit =
                        DeviceEdit(
                            name = if (!sameName && nameState.value.isNotBlank()) nameState.value.trim() else null,
                            rfId = rfState.value.trim().takeIf { it != baseRfState.value.trim() },
                            group = groupState.value.trim().takeIf { it != baseGroupState.value.trim() },
                            upS = if (sameUp) null else up,
                            dnS = if (sameDown) null else down,
                        )
                    saveErrorState.value = null
                    savingState.value = true
                    scope.launch {
                        // In the edit, null means leave this value as it is. RF serial and group
                        // are sent trimmed whenever they differ from the trimmed base, so a
                        // cleared field is sent as an empty string. savingState was set to true
                        // before the launch, which disables the button and shows the spinner at
                        // once. saveDeviceEdit is given every holder, together with the haptics
                        // and the failure message.
                        saveDeviceEdit(
                            viewModel = viewModel,
                            entity = entity,
                            patch = edit,
                            haptics = haptics,
                            saveFailedMsg = saveFailedMsg,
                            saving = savingState,
                            name = nameState,
                            baseName = baseNameState,
                            rf = rfState,
                            baseRf = baseRfState,
                            group = groupState,
                            baseGroup = baseGroupState,
                            travelUp = travelUpState,
                            baseUp = baseUpState,
                            travelDown = travelDownState,
                            baseDown = baseDownState,
                            saved = savedState,
                            saveError = saveErrorState,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSave,
            ) {
                // While saving, the spinner takes the place of the label; canSave is false at the
                // same time, so the button is also disabled.
                SaveButtonContent(savingState)
            }
            when {
                // An error takes priority over the saved note. The value is read twice, and the
                // branch condition has already checked it for null.
                saveErrorState.value != null -> {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        saveErrorState.value!!,
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The saved note shows only when nothing is dirty, so any new edit hides it until
                // the next successful save.
                savedState.value && !dirty -> {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        stringResource(R.string.cfg_saved),
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            Spacer(Modifier.height(32.dp))
            // This only sets confirmRemoveState; nothing is removed here. The button is disabled
            // while pairing is busy.
            TextButton(
                onClick = { confirmRemoveState.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !pairingBusy,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) {
                Text(stringResource(R.string.action_remove_device))
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/** Section heading inside the sheet. */
@Composable
internal fun SheetLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(bottom = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * One travel time in seconds, with a button that runs the cover in that direction ([onClick]) and
 * one that stops it, so the time can be measured by hand.
 */
@Composable
internal fun TravelField(label: String, value: String, onChange: (String) -> Unit, onClick: () -> Unit, onStop: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.weight(1f),
            label = { Text(label) },
            placeholder = { Text(stringResource(R.string.travel_field_label)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        TextButton(onClick = onClick) { Text(stringResource(R.string.action_measure)) }
        TextButton(onClick = onStop) { Text(stringResource(R.string.action_stop)) }
    }
}

/** Display name of a device class. */
@Composable
internal fun DeviceClass.label(): String = stringResource(
    when (this) {
        DeviceClass.SHADE -> R.string.device_shade
        DeviceClass.ROOF_AWNING -> R.string.device_roof
        DeviceClass.LIGHT -> R.string.device_led
        DeviceClass.UNKNOWN -> R.string.device_generic
    },
)
