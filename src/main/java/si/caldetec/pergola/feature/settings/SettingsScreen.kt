/*
 * Lays out the app settings as one scrolling column, fed by three flows from SettingsViewModel:
 * the stored settings, the account email and controller connectivity. Choices the user makes go
 * straight back to the model (sign-out, default mode, switches, Wi-Fi change, reprovisioning).
 * Navigation to sign-in, device setup, MQTT and firmware is passed up through the callbacks. Two
 * remembered booleans decide whether the Wi-Fi and reprovisioning dialogs are drawn, and each
 * dialog clears its flag before it calls the model. Small private composables give the sections a
 * shared look.
 */
package si.caldetec.pergola.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.domain.model.OperatingMode

/**
 * App settings: the cloud account, default mode, command routing, the primary controller's
 * connection (with Wi-Fi change and reprovisioning), and links to the MQTT and firmware screens.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onSignOut: () -> Unit,
    onSignIn: () -> Unit,
    onSetUpDevice: () -> Unit,
    onMqtt: () -> Unit,
    onFirmware: () -> Unit,
    model: SettingsViewModel = hiltViewModel(),
) {
    // Each flow is collected only while the screen is at least STARTED, and every emission
    // recomposes the screen.
    val settings by model.settings.collectAsStateWithLifecycle()
    val email by model.accountEmail.collectAsStateWithLifecycle()
    val connectivity by model.connectivity.collectAsStateWithLifecycle()
    // The dialog flags use remember, not rememberSaveable, so an open dialog does not survive a
    // configuration change.
    var wifiDialog by remember { mutableStateOf(false) }
    var reprovisionDialog by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_title)) },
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
            SectionTitle(stringResource(R.string.settings_account))
            // Null means signed out; a signed-in account without an email is "".
            val account = email
            if (account == null) {
                Description(stringResource(R.string.settings_account_signed_out_desc))
                Button(onClick = onSignIn) { Text(stringResource(R.string.action_sign_in)) }
            } else {
                Text(
                    text = if (account.isEmpty()) stringResource(R.string.settings_account_signed_in_noemail)
                    else stringResource(R.string.settings_account_signed_in, account),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Description(stringResource(R.string.settings_account_signed_in_desc))
                // The navigation callback goes to the model, so the model decides when, and
                // whether, to leave the screen after signing out.
                OutlinedButton(onClick = { model.signOut(onSignOut) }) { Text(stringResource(R.string.action_sign_out)) }
            }

            SectionTitle(stringResource(R.string.settings_operating_mode))
            Description(stringResource(R.string.settings_operating_mode_desc))
            // One radio row is drawn per OperatingMode value. A tap on the row or on the radio
            // calls setDefaultMode. The selection follows settings.defaultMode, so it moves only
            // once the model stores the new mode.
            OperatingMode.entries.forEach { mode ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { model.setDefaultMode(mode) }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = settings.defaultMode == mode, onClick = { model.setDefaultMode(mode) })
                    Spacer(Modifier.width(8.dp))
                    // Only CLOUD gets the cloud label. Every other mode is labelled local.
                    Text(stringResource(if (mode == OperatingMode.CLOUD) R.string.mode_cloud else R.string.mode_local))
                }
            }

            SectionTitle(stringResource(R.string.settings_connection))
            Description(stringResource(R.string.settings_connection_desc))
            // preferLocalAction(model) is called during composition and returns the handler the
            // switch calls with its new checked value. The switch reflects settings.preferLocal,
            // so it flips only after that setting changes.
            SwitchRow(
                title = stringResource(R.string.settings_prefer_local),
                description = stringResource(R.string.settings_prefer_local_desc),
                checked = settings.preferLocal,
                onCheckedChange = preferLocalAction(model),
            )
            SwitchRow(
                title = stringResource(R.string.settings_show_transport_badge),
                description = stringResource(R.string.settings_show_transport_badge_desc),
                checked = settings.showTransportBadge,
                onCheckedChange = showBadgeAction(model),
            )

            SectionTitle(stringResource(R.string.settings_controller))
            // Without a controller, the section offers setup instead of status, connection details
            // and the Wi-Fi and reprovisioning actions.
            if (!connectivity.hasController) {
                Description(stringResource(R.string.controller_not_found))
                Button(onClick = onSetUpDevice) { Text(stringResource(R.string.action_set_up_device)) }
            } else {
                InfoRow(
                    label = stringResource(R.string.label_status),
                    value = stringResource(
                        when {
                            connectivity.checking -> R.string.status_connecting
                            connectivity.online -> R.string.status_online
                            else -> R.string.status_offline
                        },
                    ),
                )
                // When no controller info has arrived yet, the name, address, firmware, network
                // and signal rows are all skipped. The RSSI value is formatted into the signal
                // text.
                connectivity.info?.let { info ->
                    InfoRow(stringResource(R.string.label_name), info.name)
                    InfoRow(stringResource(R.string.label_controller_ip), info.ip)
                    InfoRow(stringResource(R.string.label_firmware), info.fw)
                    InfoRow(stringResource(R.string.label_wifi_network), info.ssid)
                    InfoRow(stringResource(R.string.label_signal), stringResource(R.string.signal_dbm, info.rssi))
                }
                Spacer(Modifier.height(8.dp))
                // The Wi-Fi button stays disabled while a reconnect is running, and the
                // reprovision button below stays disabled while reprovisioning runs. The two flags
                // are independent.
                OutlinedButton(onClick = { wifiDialog = true }, enabled = !connectivity.reconnecting) {
                    Text(stringResource(R.string.settings_change_wifi))
                }
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.settings_reprovision), style = MaterialTheme.typography.bodyLarge)
                Description(stringResource(R.string.reprovision_desc))
                OutlinedButton(onClick = { reprovisionDialog = true }, enabled = !connectivity.reprovisioning) {
                    Text(stringResource(R.string.reprovision_button))
                }
                // Outcome of the last Wi-Fi change or reprovisioning.
                connectivity.statusMessage?.let { message ->
                    Spacer(Modifier.height(8.dp))
                    Text(text = message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                }
            }

            SectionTitle(stringResource(R.string.settings_advanced))
            LinkRow(stringResource(R.string.mqtt_title), stringResource(R.string.settings_mqtt_desc), onMqtt)
            LinkRow(stringResource(R.string.firmware_title), stringResource(R.string.settings_firmware_desc), onFirmware)
        }
    }

    // The field holders are remembered inside this branch, so they are dropped when the dialog
    // closes and start empty each time it opens.
    if (wifiDialog) {
        var ssid by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        // The reveal flag is kept as a MutableState object because the trailing icon receives the
        // holder itself.
        val reveal = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { wifiDialog = false },
            title = { Text(stringResource(R.string.settings_change_wifi)) },
            text = {
                Column {
                    OutlinedTextField(
                        value = ssid,
                        onValueChange = { ssid = it },
                        label = { Text(stringResource(R.string.wifi_new_ssid)) },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier.padding(top = 8.dp),
                        label = { Text(stringResource(R.string.wifi_password)) },
                        singleLine = true,
                        visualTransformation = if (reveal.value) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        trailingIcon = {
                            IconButton(onClick = { reveal.value = !reveal.value }) { PasswordVisibilityIcon(reveal) }
                        },
                    )
                }
            },
            // The view model checks the name and reports the outcome below the controller section.
            confirmButton = {
                TextButton(onClick = { wifiDialog = false; changeWifiAction(model)(ssid, password) }) {
                    Text(stringResource(R.string.action_save))
                }
            },
            dismissButton = {
                TextButton(onClick = { wifiDialog = false }) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }

    // The dialog closes before reprovisionAction runs, so the confirmation cannot be tapped twice.
    // Progress and outcome then come back through connectivity.
    if (reprovisionDialog) {
        AlertDialog(
            onDismissRequest = { reprovisionDialog = false },
            title = { Text(stringResource(R.string.reprovision_confirm_title)) },
            text = { Text(stringResource(R.string.reprovision_confirm_text)) },
            confirmButton = {
                TextButton(onClick = { reprovisionDialog = false; reprovisionAction(model)() }) {
                    Text(stringResource(R.string.reprovision_button))
                }
            },
            dismissButton = {
                TextButton(onClick = { reprovisionDialog = false }) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }
}

/**
 * The 24dp top padding is what separates one section from the one before it.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 24.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Shared by sections, switch rows and link rows. It adds 8dp below the text.
 */
@Composable
private fun Description(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(bottom = 8.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Only the switch reacts to taps; the text beside it does not.
 */
@Composable
private fun SwitchRow(title: String, description: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes all width left over after the switch, so the switch stays at
        // the end, and long text wraps instead of pushing it out.
        Column(Modifier.weight(1f)) {
            Text(text = title, style = MaterialTheme.typography.bodyLarge)
            Description(description)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** A row that opens another screen. */
@Composable
private fun LinkRow(title: String, description: String, onClick: () -> Unit) {
    // clickable comes before padding, so the vertical padding is part of the touch area.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
    ) {
        Text(text = title, style = MaterialTheme.typography.bodyLarge)
        Description(description)
    }
}

/** Label on the left, value on the right. */
@Composable
private fun InfoRow(label: String, value: String) {
    // SpaceBetween pushes the label to the start and the value to the end of the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(text = value, style = MaterialTheme.typography.bodyMedium)
    }
}
