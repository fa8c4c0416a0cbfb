/*
 * Draws the Bluetooth provisioning wizard, choosing the body from ProvisionViewModel's state.step:
 * SCAN, CONNECTING, WIFI, PROVISIONING or DONE. The same file holds the permission gate, spinner
 * row and error line that the add-device wizard also uses. A lifecycle observer ties scanning to
 * resume and pause, and the gate on the scan step asks for the Bluetooth permissions. Taps call
 * the view model, which updates the step, device list, Wi-Fi fields and result, and the body
 * redraws from them. System back goes to model.back() first and leaves through onBack only when
 * that returns false.
 */
package si.caldetec.pergola.feature.provisioning

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.component.CloudLinkLine

/** Bluetooth permissions a scan needs: the Bluetooth pair from Android 12 on, location before. */
private val blePermissions =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // The array is chosen once, from the SDK level of the device the app runs on;
        // PermissionGate asks for both entries in one request.
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        // Below Android 12 a Bluetooth LE scan needs fine location, so the gate asks for that one
        // permission instead.
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

/**
 * Wizard that puts a new controller on Wi-Fi over Bluetooth: scan, pick, connect, choose the
 * network, send, and wait for the controller on the LAN. The screen starts the scan once the
 * Bluetooth permissions are granted (and again on every resume); the view model never does.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProvisionScreen(
    onDone: () -> Unit,
    onBack: () -> Unit,
    model: ProvisionViewModel = hiltViewModel(),
) {
    // The State holder is kept as well, because the top bar's back button takes the holder rather
    // than the current value.
    val uiState = model.state.collectAsStateWithLifecycle()
    val state by uiState
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Scanning runs only while the screen is in front: it restarts on resume and stops on pause.
    DisposableEffect(lifecycleOwner) {
        // The observer checks the permissions itself, so a resume before they are granted starts
        // nothing; after a grant the gate's onGranted starts the scan.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && context.hasPermissions(blePermissions)) model.startScan()
            // Pause calls stopScan on every step, whether or not the permissions are granted.
            if (event == Lifecycle.Event.ON_PAUSE) model.stopScan()
        }
        // A lifecycle that is already resumed replays the events up to its current state to a new
        // observer, so ON_RESUME also fires on first composition.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Its value is the effect's disposal result, which Compose runs when lifecycleOwner
        // changes or the screen leaves composition.
        ProvisionObserverDisposable(lifecycleOwner, observer)
    }
    // Only when model.back() returns false does system back leave the screen through onBack.
    BackHandler { if (!model.back()) onBack() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.action_set_up_device)) },
                navigationIcon = { ProvisionBackButton(model, onClose = onBack, state = uiState) },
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
            when (state.step) {
                // The whole scan step sits behind the gate; onGranted starts a scan as soon as the
                // permission request is granted.
                ProvStep.SCAN -> PermissionGate(
                    permissions = blePermissions,
                    rationale = R.string.ble_permission_rationale,
                    allow = R.string.action_allow_bluetooth,
                    denied = R.string.ble_permission_denied_settings,
                    onGranted = { model.startScan() },
                ) {
                    // Devices found so far are listed while the spinner runs; the not-found text
                    // and the scan-again button appear only once scanning stops.
                    if (state.scanning) Busy(stringResource(R.string.status_scanning))
                    state.devices.forEach { device ->
                        Text(
                            text = device.name,
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { model.selectDevice(device) }
                                .padding(vertical = 12.dp),
                        )
                    }
                    if (!state.scanning) {
                        // An empty list after a finished scan adds the two not-found lines above
                        // the button.
                        if (state.devices.isEmpty()) {
                            Text(stringResource(R.string.scan_none_found), style = MaterialTheme.typography.titleMedium)
                            Text(stringResource(R.string.scan_power_on), style = MaterialTheme.typography.bodyMedium)
                        }
                        Spacer(Modifier.height(12.dp))
                        // This button passes restart = true, unlike the resume and grant paths,
                        // which use the default.
                        OutlinedButton(onClick = { model.startScan(restart = true) }) {
                            Text(stringResource(R.string.action_scan_again))
                        }
                    }
                    // Given a dismiss handler here, so this error shows a close button, unlike the
                    // add-device wizard's error lines.
                    ErrorLine(state.error, model::dismissError)
                }

                ProvStep.CONNECTING -> {
                    // A null selected device gives an empty name in the text rather than failing.
                    Busy(stringResource(R.string.prov_connecting_to, state.selectedDevice?.name.orEmpty()))
                    OutlinedButton(onClick = ProvisionCancelConnect(model)) { Text(stringResource(R.string.action_cancel)) }
                }

                ProvStep.WIFI -> {
                    Text(stringResource(R.string.wifi_choose_title), style = MaterialTheme.typography.titleMedium)
                    // Picking a listed network fills the SSID field; a hidden one can be typed there.
                    state.wifiNetworks.forEach { network ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { model.setSsid(network.ssid) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A row is marked when its SSID equals the field text exactly, so
                            // typing a listed name by hand marks that row too.
                            RadioButton(selected = network.ssid == state.ssid, onClick = { model.setSsid(network.ssid) })
                            Text(network.ssid, modifier = Modifier.weight(1f))
                            // contentDescription is null, so screen readers skip the lock icon.
                            if (network.secure) Icon(Icons.Filled.Lock, contentDescription = null)
                        }
                    }
                    OutlinedTextField(
                        value = state.ssid,
                        onValueChange = ProvisionSetSsid(model),
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.wifi_network_name)) },
                        singleLine = true,
                    )
                    // Remembered inside the WIFI branch, so the password shows hidden again
                    // whenever the step is left and entered anew.
                    val passwordVisible = remember { mutableStateOf(false) }
                    OutlinedTextField(
                        value = state.password,
                        onValueChange = ProvisionSetPassword(model),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        label = { Text(stringResource(R.string.wifi_password)) },
                        singleLine = true,
                        visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        trailingIcon = {
                            IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                                PasswordVisibilityIcon(passwordVisible)
                            }
                        },
                    )
                    ErrorLine(state.error, model::dismissError)
                    Spacer(Modifier.height(16.dp))
                    // Only continue is disabled while busy; the text fields stay editable.
                    Button(onClick = ProvisionSubmit(model), modifier = Modifier.fillMaxWidth(), enabled = !state.busy) {
                        Text(stringResource(R.string.action_continue))
                    }
                    TextButton(onClick = ProvisionBackToScan(model)) { Text(stringResource(R.string.action_choose_other_device)) }
                }

                // Only a spinner and no buttons; system back still goes through model.back().
                ProvStep.PROVISIONING -> Busy(stringResource(R.string.prov_sending_waiting))

                ProvStep.DONE -> {
                    Text(stringResource(R.string.prov_device_ready), style = MaterialTheme.typography.titleLarge)
                    // doneOnLan picks between the on-Wi-Fi text and the same-Wi-Fi hint; the name
                    // and IP lines show only when present.
                    Text(stringResource(if (state.doneOnLan) R.string.prov_device_on_wifi else R.string.prov_need_same_wifi))
                    state.doneName?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
                    state.doneIp?.let { Text(stringResource(R.string.label_ip_value, it)) }
                    Spacer(Modifier.height(12.dp))
                    // The cloud note as the view model decided it; the link itself runs in the view model.
                    when (state.cloudNote) {
                        ProvCloudNote.SIGNED_OUT_HINT -> Text(stringResource(R.string.prov_cloud_hint))
                        ProvCloudNote.LINK -> CloudLinkLine(state.cloudStatus, onRetry = null)
                        ProvCloudNote.LATER -> Text(stringResource(R.string.prov_link_later))
                        ProvCloudNote.LINKED -> Text(stringResource(R.string.prov_linked_account))
                        ProvCloudNote.NONE -> Unit
                    }
                    // The diagnostic text is always drawn, in the small muted style.
                    Text(
                        text = state.diag,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(16.dp))
                    // onDone is the only forward action on this step.
                    Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.action_control_now))
                    }
                }
            }
        }
    }
}

/**
 * Every permission must be granted; one denial makes it false, and an empty array counts as
 * granted because all() is true for no elements.
 */
internal fun Context.hasPermissions(permissions: Array<String>) =
    permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

/**
 * Shows [content] once all [permissions] are granted. Until then: the [rationale] with a button
 * ([allow]) that asks for them; after a refusal, the [denied] text with a button to the app's
 * system settings. They are checked again on every resume, so a grant made in the settings counts
 * on return. [onGranted] runs when the request is granted.
 */
@Composable
internal fun PermissionGate(
    permissions: Array<String>,
    @StringRes rationale: Int,
    @StringRes allow: Int,
    @StringRes denied: Int,
    onGranted: () -> Unit = {},
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // The first value comes from a direct check, so a set granted earlier shows content on the
    // first frame without asking.
    var granted by remember { mutableStateOf(context.hasPermissions(permissions)) }
    // Set only by a request result and never reset on resume, so after one refusal the button
    // keeps pointing to settings for as long as this gate stays composed.
    var refused by remember { mutableStateOf(false) }
    // Re-checked on every resume, which picks up a grant made in system settings; onGranted is not
    // called on this path.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { granted = context.hasPermissions(permissions) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        granted = result.values.all { it }
        refused = !granted
        if (granted) onGranted()
    }
    // Once granted only content is drawn, and the function returns before the rationale and
    // button.
    if (granted) {
        content()
        return
    }
    Text(stringResource(if (refused) denied else rationale), style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(12.dp))
    Button(
        onClick = {
            if (!refused) {
                // The first press asks through the system dialog.
                launcher.launch(permissions)
            } else {
                // After a refusal the same button opens this app's details page in system
                // settings, addressed by a package URI built from its package name.
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
                )
            }
        },
    ) {
        Text(stringResource(if (refused) R.string.action_open_settings else allow))
    }
}

/** A small spinner, with [text] beside it when given. */
@Composable
internal fun Busy(text: String? = null) {
    // The spinner is fixed at 20 dp with a 2 dp stroke so it fits within a text row.
    Row(modifier = Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        if (text != null) {
            Spacer(Modifier.width(12.dp))
            Text(text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** The error in the error colour, with a close button when [onDismiss] is given; nothing when null. */
@Composable
internal fun ErrorLine(error: String?, onDismiss: (() -> Unit)? = null) {
    if (error == null) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The text takes the width left after the close button, so a long message wraps instead of
        // pushing the button off the row.
        Text(
            text = error,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.weight(1f),
        )
        if (onDismiss != null) {
            IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, stringResource(R.string.action_close)) }
        }
    }
}
