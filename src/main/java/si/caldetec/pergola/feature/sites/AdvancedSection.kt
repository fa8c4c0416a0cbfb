/*
 * Draws the advanced part of a device sheet, with its state split between the caller and this
 * function. The caller owns the RF and group texts and receives edits through onRf and onGroup.
 * The re-pair note and the LED-adding flags are remembered here, keyed by the entity's eid, so
 * they reset when the sheet shows another entity. Pairing takes one of two paths depending on
 * onLan and the device class. The re-pair and LED-adding work run in a coroutine scope that is
 * cancelled when this section leaves composition.
 */
package si.caldetec.pergola.feature.sites

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.domain.model.DeviceClass
import si.caldetec.pergola.domain.model.Entity

/**
 * The advanced part of the device sheet: RF id and channel group (saved with the sheet), then
 * pairing. A roof or light reached over the LAN pairs through the guided [RoofPairingFlow]; any
 * other entity re-sends its pairing signal. A roof without an LED can have one added.
 */
@Composable
internal fun AdvancedSection(
    entity: Entity,
    rf: String,
    onRf: (String) -> Unit,
    group: String,
    onGroup: (String) -> Unit,
    viewModel: ControlViewModel,
    pair: RoofPairState,
    pairingBusy: Boolean,
    onLan: Boolean,
) {
    val scope = rememberCoroutineScope()
    // Outcome of the last re-pair; the LED holders are the ones addRoofLed writes.
    val note = remember(entity.eid) { mutableStateOf<String?>(null) }
    val adding = remember(entity.eid) { mutableStateOf(false) }
    val failed = remember(entity.eid) { mutableStateOf(false) }
    val justAdded = remember(entity.eid) { mutableStateOf(false) }
    // The texts are resolved during composition because stringResource cannot be called inside the
    // launched coroutine that picks between them.
    val sent = stringResource(R.string.pair_signal_sent)
    val sendFailed = stringResource(R.string.error_pair_signal_failed)

    SheetLabel(stringResource(R.string.menu_advanced_settings))
    OutlinedTextField(
        value = rf,
        onValueChange = onRf,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.cfg_rf_address)) },
        placeholder = { Text(stringResource(R.string.hint_rf_example)) },
        singleLine = true,
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = group,
        onValueChange = onGroup,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.cfg_channel_group)) },
        placeholder = { Text(stringResource(R.string.hint_group_example)) },
        singleLine = true,
    )
    Spacer(Modifier.height(12.dp))
    // The guided flow needs both a LAN path and either a roof or awning, or a light. A light
    // reached only through the cloud falls through to the plain re-pair button.
    if (onLan && (entity.deviceClass == DeviceClass.ROOF_AWNING || entity.isLight)) {
        // Keyed on eid, attachRoofPair runs once per entity shown. It runs again if the eid
        // changes, and it is cancelled when this branch leaves composition.
        LaunchedEffect(entity.eid) { attachRoofPair(viewModel, entity) }
        // Each action object wraps the model, and its invoke is passed as a method reference to
        // the matching step of the flow.
        RoofPairingFlow(
            state = pair,
            onStart = StartRoofPairingAction(viewModel)::invoke,
            onTestAgain = RoofTestAgainAction(viewModel)::invoke,
            onAnswer = RoofAnswerAction(viewModel)::invoke,
            onDone = RoofPairAgainAction(viewModel)::invoke,
        )
    } else {
        // The note is set only after repairNow returns: the sent text when it returns true, the
        // failure text otherwise. The button stays disabled while a roof pairing for this entity
        // is busy.
        OutlinedButton(
            onClick = { scope.launch { note.value = if (viewModel.repairNow(entity)) sent else sendFailed } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !pairingBusy,
        ) { Text(stringResource(R.string.action_repair)) }
        note.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
    // The LED part is shown only for roofs and awnings, whichever pairing path was taken above.
    if (entity.deviceClass == DeviceClass.ROOF_AWNING) {
        Spacer(Modifier.height(12.dp))
        SheetLabel(stringResource(R.string.roof_led_label))
        // justAdded is checked first, so success shows at once, even before ledOf reports the new
        // LED.
        when {
            justAdded.value -> Text(stringResource(R.string.roof_led_added))
            viewModel.ledOf(entity) != null -> Text(stringResource(R.string.roof_led_present))
            else -> {
                // adding is set before launching rather than inside the coroutine, so the button
                // disables in the same frame and a quick second tap cannot start a second add.
                OutlinedButton(
                    onClick = {
                        adding.value = true
                        scope.launch { addRoofLed(viewModel, entity, adding, failed, justAdded) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !adding.value && !pairingBusy,
                ) { Text(stringResource(R.string.action_add_led)) }
                if (failed.value) {
                    Text(stringResource(R.string.error_add_led_failed), color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
