/*
 * Renders the control dashboard from ControlViewModel's state and roof-pairing flows, and routes
 * every control back to the model. One keyed panel per controller lists its devices. Choosing a
 * device stores its eid, and the bottom sheet looks that eid up again on each recomposition, so it
 * always shows live data. Controller dialogs, the manual-address dialog and the take-over
 * confirmation are driven by remembered holders or model state and are drawn outside the Scaffold.
 * A lifecycle observer turns the model's activity on at ON_START and off at ON_STOP.
 */
package si.caldetec.pergola.feature.sites

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.component.AccountNotice
import si.caldetec.pergola.designsystem.component.AppUpdateNotice
import si.caldetec.pergola.designsystem.component.CloudLinkLine
import si.caldetec.pergola.designsystem.component.ConnectionState
import si.caldetec.pergola.designsystem.component.ConnectionStatus
import si.caldetec.pergola.designsystem.component.DeviceListRow
import si.caldetec.pergola.designsystem.component.LightControlCard
import si.caldetec.pergola.designsystem.component.PergolaPanel
import si.caldetec.pergola.designsystem.component.SignalChip
import si.caldetec.pergola.designsystem.component.SkeletonCard
import si.caldetec.pergola.designsystem.interaction.rememberPergolaHaptics
import si.caldetec.pergola.domain.model.ColorMode
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.model.RgbColor

/** The dialogs a controller card's menu opens. */
private enum class ControllerDialog { RENAME, CHANGE_IP, REMOVE_FROM_ACCOUNT, FORGET }

/** Colours offered for a light that takes RGB. */
private val swatches = listOf(RgbColor(255, 0, 0), RgbColor(0, 255, 0), RgbColor(0, 0, 255), RgbColor(255, 255, 255))

/**
 * The control dashboard: one card per controller (saved, found on the LAN, typed in by address or
 * linked to the account) with its devices and their controls, and a sheet per device for its
 * settings and pairing. Polling runs only while the screen is started.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ControlScreen(
    onAddEndpoint: (deviceId: String) -> Unit,
    onSetUpDevice: () -> Unit,
    onSettings: () -> Unit,
    onLogin: () -> Unit,
    onSites: () -> Unit,
    model: ControlViewModel = hiltViewModel(),
) {
    // The State object is kept as well as its value, because the top bar receives the holder while
    // the rest of the screen reads this snapshot.
    val stateDelegate = model.state.collectAsStateWithLifecycle()
    val state = stateDelegate.value
    // Kept as a State and passed down, so the roof-pairing value is read only inside the sheet
    // that uses it.
    val roofPair = model.roofPair.collectAsStateWithLifecycle()
    // These holders are shared with the top bar. That lets the top bar open its menu and the
    // manual-address dialog drawn below.
    val menuOpen = remember { mutableStateOf(false) }
    val showManualIp = remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    // The device whose sheet is open, by eid, and the controller dialog on screen.
    var sheetEid by remember { mutableStateOf<String?>(null) }
    // The DeviceControl is captured when its menu entry is tapped, so the dialog acts on that
    // controller, as it was then. Null means no dialog is shown.
    var dialog by remember { mutableStateOf<Pair<ControllerDialog, DeviceControl>?>(null) }
    // Putting off an optional app update lasts only as long as this composition remembers the
    // flag.
    var updateLater by remember { mutableStateOf(false) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Adding an observer to a lifecycle that is already started replays ON_START to it, so
    // setActive(true) also fires when the screen first appears.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) model.setActive(true)
            if (event == Lifecycle.Event.ON_STOP) model.setActive(false)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect must return a dispose result. Whatever ObserverDisposable does runs when the
        // lifecycle owner changes or the screen leaves composition.
        ObserverDisposable(lifecycleOwner, observer)
    }
    // The message is cleared once the snackbar has been shown, so it is not shown again.
    LaunchedEffect(state.message) {
        // showSnackbar suspends until the snackbar is dismissed. If a new message arrives first,
        // this effect restarts, the pending show is cancelled, and the new message is shown in its
        // place.
        state.message?.let {
            snackbar.showSnackbar(it)
            model.clearMessage()
        }
    }

    // ControlTopAppBar builds an object that is invoked at once, and it is rebuilt on every
    // recomposition of the top bar slot.
    Scaffold(
        topBar = { ControlTopAppBar(menuOpen, onSettings, onLogin, onSetUpDevice, onSites, stateDelegate, showManualIp)() },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.accountPending,
            onRefresh = remember(model) { RefreshAccountAction(model) },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Signal of the first controller, only while it is reached over the LAN.
                if (state.signal.reachable) {
                    // Level, bar count and RSSI all come from the same signal snapshot.
                    item { SignalChip(state.signal.level, state.signal.bars, state.signal.rssi) }
                }
                // The notice shows when the update is required, or when it has not been put off.
                // For example, required false with updateLater true gives null from takeIf, and no
                // item is added.
                state.appUpdate?.takeIf { it.required || !updateLater }?.let { update ->
                    item {
                        AppUpdateNotice(latest = update.latest, url = update.url, required = update.required)
                        // A required update can't be put off.
                        if (!update.required) {
                            TextButton(onClick = { updateLater = true }) { Text(stringResource(R.string.action_later)) }
                        }
                    }
                }
                // The notice needs a signed-out account plus either an ended session or a
                // remembered last email. It is drawn prominently only for an ended session.
                if (!state.account.signedIn && (state.account.sessionEnded || state.account.lastEmail != null)) {
                    item {
                        AccountNotice(
                            sessionEnded = state.account.sessionEnded,
                            email = state.account.lastEmail,
                            prominent = state.account.sessionEnded,
                            onSignInAgain = onLogin,
                        )
                    }
                }
                when {
                    // Before the first load, two skeleton cards stand in for controllers.
                    !state.loaded -> items(2) { SkeletonCard() }
                    // With no controllers, the list offers setup or typing an address. The second
                    // button opens the same dialog the top bar can open.
                    state.devices.isEmpty() -> item {
                        Column(Modifier.fillMaxWidth().padding(top = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(stringResource(R.string.empty_title), style = MaterialTheme.typography.titleMedium)
                            Spacer(Modifier.height(4.dp))
                            Text(stringResource(R.string.empty_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.height(20.dp))
                            Button(onClick = onSetUpDevice) { Text(stringResource(R.string.controller_set_up)) }
                            OutlinedButton(onClick = { showManualIp.value = true }) { Text(stringResource(R.string.action_enter_ip)) }
                        }
                    }
                    else -> items(state.devices, key = { it.device.id }) { dc ->
                        ControllerPanel(dc, state, model, onAddEndpoint, onOpen = { sheetEid = it.eid }, onDialog = { dialog = it to dc })
                    }
                }
            }
        }
    }

    // The dialog clears its own flag through the callback, whether it was confirmed or cancelled.
    if (showManualIp.value) ManualAddressDialog(model) { showManualIp.value = false }
    // The pair is destructured into dialog kind and controller, and closing clears the holder.
    dialog?.let { (kind, dc) -> ControllerDialogContent(kind, dc, model) { dialog = null } }

    // The sheet follows the live entity; it closes when the entity is gone.
    val dc = state.devices.firstOrNull { d -> d.entities.any { it.eid == sheetEid } }
    // first cannot throw here, because dc was chosen for holding an entity with this eid. A null
    // sheetEid matches nothing, so dc stays null.
    val entity = dc?.entities?.first { it.eid == sheetEid }
    if (dc != null && entity != null) {
        ModalBottomSheet(onDismissRequest = { sheetEid = null }) {
            // The sheet's slider choice comes from the same sliderKeys set the list rows use.
            DeviceSheet(dc, entity, entity.eid in state.sliderKeys, model, roofPair) { sheetEid = null }
        }
    }

    // The confirmation is drawn whenever the model holds a take-over device id, and it disappears
    // once the model clears it.
    if (state.takeOverDeviceId != null) {
        // One remembered dismiss action serves both the outside tap and the No button.
        val dismiss = remember(model) { DismissTakeOverAction(model) }
        AlertDialog(
            onDismissRequest = dismiss::invoke,
            title = { Text(stringResource(R.string.sites_link_takeover_title)) },
            text = { Text(stringResource(R.string.sites_link_takeover_text)) },
            confirmButton = {
                TextButton(onClick = remember(model) { ConfirmTakeOverAction(model) }::invoke) {
                    Text(stringResource(R.string.action_yes))
                }
            },
            dismissButton = { TextButton(onClick = dismiss::invoke) { Text(stringResource(R.string.action_no)) } },
        )
    }
}

/**
 * One controller: name, connection and cloud link, its menu (add device, rename, change address,
 * account link, forget) and a row per device.
 */
@Composable
private fun ControllerPanel(
    dc: DeviceControl,
    state: ControlUiState,
    model: ControlViewModel,
    onAddEndpoint: (String) -> Unit,
    onOpen: (Entity) -> Unit,
    onDialog: (ControllerDialog) -> Unit,
) {
    // The controller's id keys the menu actions, the cloud-link lookup and the retry.
    val id = dc.device.id
    // The menu flag lives in this panel. Because list items are keyed by controller id, the flag
    // stays with its controller when the list changes order.
    var menu by remember { mutableStateOf(false) }
    PergolaPanel(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(vertical = 8.dp)) {
            Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(dc.device.name, style = MaterialTheme.typography.titleMedium)
                    // Order decides the badge: loading shows connecting, then unreachable shows
                    // offline, then a cloud path shows cloud. Any other path, including none,
                    // shows local.
                    ConnectionStatus(
                        when {
                            dc.loading -> ConnectionState.CONNECTING
                            !dc.reachable -> ConnectionState.OFFLINE
                            dc.path == ControllerPath.CLOUD -> ConnectionState.CLOUD
                            else -> ConnectionState.LOCAL
                        },
                    )
                }
                // The add action passes the id returned by manageId, not the controller's own id.
                IconButton(onClick = { onAddEndpoint(model.manageId(id)) }) {
                    Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.cd_add_device_to, dc.device.name))
                }
                Box {
                    IconButton(onClick = { menu = true }) {
                        Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.action_more))
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // Each entry closes the menu before it runs its action, so the menu never
                        // stays open over a dialog.
                        @Composable
                        fun entry(text: Int, onClick: () -> Unit) =
                            DropdownMenuItem(text = { Text(stringResource(text)) }, onClick = { menu = false; onClick() })
                        entry(R.string.action_rename_controller) { onDialog(ControllerDialog.RENAME) }
                        // A controller known only from the account has no address to change or forget.
                        if (!dc.cloudOnly) entry(R.string.action_change_ip) { onDialog(ControllerDialog.CHANGE_IP) }
                        // Linking is offered only to a signed-in, non-staff account and only while
                        // the controller has no cloudId. Removal needs a cloudId, so at most one
                        // of the two appears.
                        if (state.account.signedIn && !state.account.staff && dc.cloudId == null) {
                            entry(R.string.action_link_to_my_account) { model.linkToAccount(id) }
                        }
                        if (dc.cloudId != null) entry(R.string.action_remove_from_account) { onDialog(ControllerDialog.REMOVE_FROM_ACCOUNT) }
                        if (!dc.cloudOnly) entry(R.string.action_forget_controller) { onDialog(ControllerDialog.FORGET) }
                    }
                }
            }
            // A missing entry in cloudLinks is passed on as null.
            CloudLinkLine(state.cloudLinks[id], onRetry = { model.retryCloudLink(id) }, Modifier.padding(horizontal = 16.dp))
            // The unreachable hint and its retry wait until loading ends. The empty-devices text
            // appears only for a reachable controller that has finished loading.
            if (!dc.reachable && !dc.loading) {
                Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.device_unreachable_hint),
                        Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = { model.refresh(id) }) { Text(stringResource(R.string.action_retry)) }
                }
            } else if (dc.entities.isEmpty() && !dc.loading) {
                Text(stringResource(R.string.no_entities), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Device rows are drawn even when the controller is unreachable. Each callback
            // captures its own entity.
            dc.entities.forEach { e ->
                DeviceListRow(
                    entity = e,
                    onUp = { model.open(e) },
                    onStop = { model.stop(e) },
                    onDown = { model.close(e) },
                    onToggleLight = { model.toggleLight(e, it) },
                    onDimStart = { model.dimStart(e) },
                    onDimStop = { model.dimStop(e) },
                    onSetPosition = { model.setPosition(e, it) },
                    onConfig = { onOpen(e) },
                    expandPosition = e.eid in state.sliderKeys,
                )
            }
        }
    }
}

/** Adds a controller by the address typed in; a blank address is refused. */
@Composable
private fun ManualAddressDialog(model: ControlViewModel, close: () -> Unit) {
    // The invalid flag is cleared on every edit, so the error disappears as soon as the user types
    // again.
    var host by remember { mutableStateOf("") }
    var invalid by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(stringResource(R.string.manual_ip_title)) },
        text = {
            Column {
                Text(stringResource(R.string.manual_ip_desc))
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = host,
                    onValueChange = { host = it; invalid = false },
                    placeholder = { Text(stringResource(R.string.manual_ip_hint)) },
                    supportingText = if (invalid) ({ Text(stringResource(R.string.manual_ip_invalid)) }) else null,
                    isError = invalid,
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                invalid = host.isBlank()
                if (!invalid) {
                    // Only a blank entry is refused. Text with spaces around it is passed to the
                    // model exactly as typed.
                    model.addManualController(host)
                    close()
                }
            }) { Text(stringResource(R.string.action_add_controller)) }
        },
        dismissButton = { TextButton(onClick = close) { Text(stringResource(R.string.action_cancel)) } },
    )
}

/** Rename or change the address of a controller, or confirm removing it from the account or forgetting it. */
@Composable
private fun ControllerDialogContent(kind: ControllerDialog, dc: DeviceControl, model: ControlViewModel, close: () -> Unit) {
    // The dialog kind decides the title, the body and which model call the confirm button makes.
    val id = dc.device.id
    val name = dc.device.name
    // Only the two text kinds block saving on blank input. The remove and forget confirmations are
    // always enabled.
    val asksText = kind == ControllerDialog.RENAME || kind == ControllerDialog.CHANGE_IP
    // The field is seeded with the host for an address change and with the name otherwise. The
    // seed is taken when the dialog enters composition, so reopening it starts from the current
    // values again.
    var text by remember { mutableStateOf(if (kind == ControllerDialog.CHANGE_IP) dc.device.host else name) }
    AlertDialog(
        onDismissRequest = close,
        title = {
            Text(stringResource(when (kind) {
                ControllerDialog.RENAME -> R.string.rename_controller_title
                ControllerDialog.CHANGE_IP -> R.string.change_ip_title
                ControllerDialog.REMOVE_FROM_ACCOUNT -> R.string.account_remove_title
                ControllerDialog.FORGET -> R.string.forget_confirm_title
            }))
        },
        text = {
            when (kind) {
                ControllerDialog.RENAME -> OutlinedTextField(
                    text, { text = it }, label = { Text(stringResource(R.string.rename_controller_hint)) }, singleLine = true,
                )
                ControllerDialog.CHANGE_IP -> Column {
                    Text(stringResource(R.string.change_ip_desc))
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(text, { text = it }, label = { Text(stringResource(R.string.label_controller_ip)) }, singleLine = true)
                }
                ControllerDialog.REMOVE_FROM_ACCOUNT -> Text(stringResource(R.string.account_remove_text, name))
                ControllerDialog.FORGET -> Text(stringResource(R.string.forget_confirm_text, name))
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    when (kind) {
                        // Every branch is followed by close, so the dialog shuts without waiting
                        // for the model's result.
                        ControllerDialog.RENAME -> model.renameController(id, text)
                        ControllerDialog.CHANGE_IP -> model.changeControllerHost(id, text)
                        ControllerDialog.REMOVE_FROM_ACCOUNT -> model.removeFromAccount(id)
                        ControllerDialog.FORGET -> model.remove(id)
                    }
                    close()
                },
                enabled = !asksText || text.isNotBlank(),
            ) { Text(stringResource(if (asksText) R.string.action_save else R.string.action_remove)) }
        },
        dismissButton = { TextButton(onClick = close) { Text(stringResource(R.string.action_cancel)) } },
    )
}

/**
 * The sheet of one device: light controls for a light (brightness, dimming, colour where it takes
 * RGB), then [DeviceConfigSheetContent] with its edit holders, and the remove confirmation.
 */
@Composable
private fun ColumnScope.DeviceSheet(
    dc: DeviceControl,
    e: Entity,
    showSlider: Boolean,
    model: ControlViewModel,
    roofPair: State<RoofPairState>,
    close: () -> Unit,
) {
    // Holders per device; the bases are what the controller last reported, or what was last saved.
    val baseName = remember(e.eid) { mutableStateOf(e.name) }
    // Bases hold the values last reported or saved, and the edit holders start from them. Keyed on
    // eid, both reset when the sheet switches to another device.
    val baseRf = remember(e.eid) { mutableStateOf(e.rfId.orEmpty()) }
    // The group is shown in hex: 26 becomes "1a" and 255 becomes "ff". A missing group becomes an
    // empty field.
    val baseGroup = remember(e.eid) { mutableStateOf(e.group?.let { Integer.toHexString(it) }.orEmpty()) }
    val baseUp = remember(e.eid) { mutableStateOf(e.travelUpS?.toString().orEmpty()) }
    val baseDown = remember(e.eid) { mutableStateOf(e.travelDownS?.toString().orEmpty()) }
    val name = remember(e.eid) { mutableStateOf(baseName.value) }
    val rf = remember(e.eid) { mutableStateOf(baseRf.value) }
    val group = remember(e.eid) { mutableStateOf(baseGroup.value) }
    val up = remember(e.eid) { mutableStateOf(baseUp.value) }
    val down = remember(e.eid) { mutableStateOf(baseDown.value) }
    val saving = remember(e.eid) { mutableStateOf(false) }
    val saved = remember(e.eid) { mutableStateOf(false) }
    val saveError = remember(e.eid) { mutableStateOf<String?>(null) }
    val confirmRemove: MutableState<Boolean> = remember(e.eid) { mutableStateOf(false) }
    // Dirty is recomputed on each composition by comparing every edit with its base. Changing a
    // name and then typing the old one back makes it false again.
    val dirty = listOf(name to baseName, rf to baseRf, group to baseGroup, up to baseUp, down to baseDown)
        .any { (v, base) -> v.value != base.value }

    // Light controls go above the shared configuration content and call the model directly,
    // without the save step.
    if (e.isLight) {
        LightControlCard(
            entity = e,
            onToggle = { model.toggleLight(e, it) },
            onBrightness = { model.setBrightness(e, it) },
            onDimDown = { model.dimDown(e) },
            onDimUp = { model.dimUp(e) },
            modifier = Modifier.padding(horizontal = 24.dp),
        )
        // Null colour modes become an empty set, so no swatches are shown.
        val modes = e.light?.supportedColorModes.orEmpty()
        if (ColorMode.RGB in modes || ColorMode.RGBW in modes) {
            Row(Modifier.padding(horizontal = 24.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each swatch sends its fixed colour to the model right away.
                swatches.forEach { c ->
                    Box(Modifier.size(36.dp).background(Color(c.r, c.g, c.b), CircleShape).clickable { model.setColor(e, c) })
                }
            }
        }
    }
    // The content object gets every edit, base and status holder together with the model.
    // manageable needs a reachable controller with a known path. pairingBusy is true only when the
    // busy pairing's key matches this entity, so a pairing on another device does not lock this
    // sheet.
    with(
        DeviceConfigSheetContent(
            manageable = dc.reachable && dc.path != null,
            entity = e,
            nameState = name,
            travelUpState = up,
            viewModel = model,
            travelDownState = down,
            rfState = rf,
            groupState = group,
            pairingBusy = roofPair.value.busy && roofPair.value.key == model.roofPairKey(e),
            onLan = dc.onLan,
            dirty = dirty,
            baseNameState = baseName,
            baseUpState = baseUp,
            baseDownState = baseDown,
            saveErrorState = saveError,
            invalidInputMsg = stringResource(R.string.cfg_invalid_input),
            baseRfState = baseRf,
            baseGroupState = baseGroup,
            savingState = saving,
            scope = rememberCoroutineScope(),
            savedState = saved,
            haptics = rememberPergolaHaptics(),
            saveFailedMsg = stringResource(R.string.cfg_save_failed),
            showSlider = showSlider,
            roofPairState = roofPair,
            confirmRemoveState = confirmRemove,
        ),
    ) { invoke() }

    // Remove asks for confirmation first. Confirming closes the dialog, calls removeEntity and
    // then closes the sheet.
    if (confirmRemove.value) {
        AlertDialog(
            onDismissRequest = { confirmRemove.value = false },
            title = { Text(stringResource(R.string.remove_confirm_title)) },
            text = {
                Text(stringResource(
                    when {
                        // An entity with an LED attached gets the roof-LED wording first.
                        // Otherwise a light gets the LED wording, and anything else gets the plain
                        // text.
                        model.ledOf(e) != null -> R.string.remove_confirm_text_roof_led
                        e.isLight -> R.string.remove_confirm_text_led
                        else -> R.string.remove_confirm_text
                    },
                    e.name,
                ))
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove.value = false
                    model.removeEntity(e)
                    close()
                }) { Text(stringResource(R.string.action_remove)) }
            },
            dismissButton = { TextButton(onClick = { confirmRemove.value = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}
