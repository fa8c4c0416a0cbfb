/*
 * Shows firmware details and runs cloud updates, all driven by the single state flow of
 * FirmwareViewModel. The screen keeps no state of its own. It draws the local controller's version
 * block, then a check button whose outcome is turned from FirmwareCheckState into one line of
 * text, then one card per cloud controller. Both actions go back to the model: checkForUpdates for
 * the whole account, and update(deviceId) for one row. Any change appears only after the model
 * publishes a new state.
 */
package si.caldetec.pergola.feature.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.component.PergolaCard
import si.caldetec.pergola.domain.model.FirmwareState

/**
 * The local controller's firmware version and build, a check for updates across the account's
 * cloud controllers, and a per-controller cloud update with its progress and outcome.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FirmwareScreen(
    onBack: () -> Unit,
    model: FirmwareViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value recomposes
    // the whole screen.
    val state by model.state.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.firmware_title)) },
                navigationIcon = { SettingsScreenBackButton(onBack) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(
                text = stringResource(R.string.firmware_help),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(16.dp))
            // Branch order matters. Loading hides everything else. The version line needs both a
            // primary controller and a loaded version, and missing either one shows the
            // unavailable text.
            when {
                state.loading -> CircularProgressIndicator()
                !state.hasPrimary || !state.versionLoaded -> Text(stringResource(R.string.controller_unavailable))
                else -> {
                    Text(stringResource(R.string.firmware_version, state.fw), style = MaterialTheme.typography.bodyLarge)
                    // A blank build string, whether empty or only whitespace, leaves out the build
                    // line completely.
                    if (state.build.isNotBlank()) {
                        Text(
                            text = stringResource(R.string.firmware_build, state.build),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            // The button is disabled only while CHECKING, so a second check cannot start before
            // the model reports an outcome. Any other check state enables it again.
            Button(
                onClick = model::checkForUpdates,
                modifier = Modifier.fillMaxWidth(),
                enabled = state.checkState != FirmwareCheckState.CHECKING,
            ) {
                Text(stringResource(R.string.firmware_check))
            }
            // IDLE maps to null, so no line appears before the first check. The when covers every
            // enum value, so adding a new check state will not compile until it is mapped here.
            val checkText = when (state.checkState) {
                FirmwareCheckState.IDLE -> null
                FirmwareCheckState.CHECKING -> R.string.firmware_checking
                FirmwareCheckState.UP_TO_DATE -> R.string.firmware_up_to_date
                FirmwareCheckState.UPDATE_AVAILABLE -> R.string.firmware_update_available_title
                FirmwareCheckState.SIGNED_OUT -> R.string.firmware_signed_out
                FirmwareCheckState.NO_CLOUD_DEVICE -> R.string.firmware_no_cloud_device
                FirmwareCheckState.ERROR -> R.string.firmware_check_failed
            }
            checkText?.let {
                Spacer(Modifier.height(8.dp))
                Text(stringResource(it), style = MaterialTheme.typography.bodyMedium)
            }

            // One card is drawn per cloud entry, in list order, and an empty list adds nothing.
            // Each update lambda captures its own row's deviceId.
            state.cloud.forEach { row ->
                Spacer(Modifier.height(12.dp))
                PergolaCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) { CloudFirmwareRow(row, onUpdate = { model.update(row.deviceId) }) }
                }
            }
        }
    }
}

/** One cloud controller: installed version, then its update progress, outcome or offer. */
@Composable
private fun CloudFirmwareRow(row: CloudFirmware, onUpdate: () -> Unit) {
    // The row reads everything it shows from one CloudFirmware entry and reports only a tap on the
    // update button.
    val status = row.status
    Text(row.name, style = MaterialTheme.typography.titleMedium)
    Text(
        text = stringResource(R.string.firmware_installed, status.current),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The offline notice is added on top of the other lines. It does not hide the update offer
    // below.
    if (!row.online) Text(stringResource(R.string.firmware_device_offline), style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(8.dp))
    // An update in progress takes precedence. The early return skips the outcome and the offer, so
    // no update button appears while an update runs.
    if (row.updating) {
        // Any state other than the three listed maps to null, so no label is shown, but the
        // progress bar below still appears.
        when (status.state) {
            FirmwareState.DOWNLOADING -> R.string.firmware_state_downloading
            FirmwareState.VERIFYING -> R.string.firmware_state_verifying
            FirmwareState.APPLYING -> R.string.firmware_state_applying
            else -> null
        }?.let { Text(stringResource(it), style = MaterialTheme.typography.bodyMedium) }
        // Without a reported percentage the bar runs indeterminate.
        val pct = status.progressPct
        if (pct != null) {
            // The percentage is scaled to the 0..1 range the bar expects. For example, 45 becomes
            // 0.45.
            LinearProgressIndicator(progress = { pct / 100f }, modifier = Modifier.fillMaxWidth())
        } else {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        return
    }
    // updateDone is a nullable Boolean. True means the last update succeeded. False means it
    // failed, and the error reason is shown when one is present. Null means there is no outcome
    // yet, and "up to date" is shown only when no update is offered.
    when (row.updateDone) {
        true -> Text(stringResource(R.string.firmware_update_done), color = MaterialTheme.colorScheme.primary)
        false -> Text(
            text = status.error?.let { stringResource(R.string.firmware_update_failed_reason, it) }
                ?: stringResource(R.string.firmware_update_failed),
            color = MaterialTheme.colorScheme.error,
        )
        null -> if (!status.updateAvailable) Text(stringResource(R.string.firmware_device_up_to_date))
    }
    // A failed update can be started again while the cloud still offers it.
    if (status.updateAvailable) {
        // A null latest version is formatted as an empty string rather than omitted.
        Text(stringResource(R.string.firmware_update_to, status.latest.orEmpty()), style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onUpdate) { Text(stringResource(R.string.firmware_update)) }
    }
}
