/*
 * Renders a four-step wizard for adding an endpoint, with every step read from two
 * AddEndpointViewModel flows: the main wizard state and a separate roof-pairing state. The
 * top-level composable works out a shared busy flag and a leave action, routes system back through
 * model.back(), and shows exactly one step composable for state.step. Each step only reads state
 * and calls model methods, so all transitions, validation and errors come from the model. While a
 * cancel is running or done, a spinner replaces the steps, and the caller's onClose runs once
 * state.cancelled turns true. A confirm-cancel dialog is layered on top whenever the model sets
 * confirmCancel.
 */
package si.caldetec.pergola.feature.sites

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.component.DeviceIcon
import si.caldetec.pergola.designsystem.component.PairingGuide

/**
 * "Add an endpoint" wizard with four steps — Type → Details → Pair → Done.
 *
 * Navigation between the steps goes through `model.back()` rather than popping
 * nav-graph entries.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddEndpointWizardScreen(
    onClose: () -> Unit,
    // Fired once the final step is acknowledged.
    onFinished: () -> Unit,
    model: AddEndpointViewModel = hiltViewModel(),
) {
    // Collected with the lifecycle, so the screen recomposes on every emitted state while it is at
    // least started, and stops collecting when it is not.
    val state by model.state.collectAsStateWithLifecycle()
    // Roof pairing progress comes from its own flow, so it can mark the whole screen busy and
    // drive PairStep independently of the main wizard state.
    val roofPair by model.roofPair.collectAsStateWithLifecycle()

    // Something is in flight: creation, pairing, cancellation or roof pairing.
    val busy = state.creating || state.pairing || state.cancelling || roofPair.busy

    // The shared close action: onFinished once on Done, onClose on any other step.
    val leave = if (state.step != AddStep.DONE) onClose else onFinished

    // A completed cancel resolves the wizard cleanly back to the caller.
    LaunchedEffect(state.cancelled) {
        // The effect is keyed on the flag, so it reruns only when cancelled changes; the check
        // keeps the first composition, where cancelled is false, from closing the screen.
        if (state.cancelled) onClose()
    }

    // System back is intercepted on Details and Pair and whenever something is in
    // flight; on Type and Done it falls through to the nav layer.
    BackHandler(enabled = state.step == AddStep.DETAILS || state.step == AddStep.PAIR || busy) {
        // Leave when the model didn't move back a step.
        if (!model.back()) leave()
    }

    // The top bar's button shares leave with system back, but the layout below switches its
    // content on cancel state and step.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.action_add_device)) },
                navigationIcon = {
                    if (busy) {
                        // Disabled while something is in flight.
                        IconButton(onClick = leave, enabled = false) {
                            // While busy the icon changes to Close and the button is disabled, so
                            // the wizard cannot be left mid-operation from the top bar.
                            Icon(Icons.Filled.Close, contentDescription = null)
                        }
                    } else {
                        // Goes through model.close(), so on Pair the created endpoint is cancelled
                        // (with its confirmation) before the wizard is left.
                        LeaveButton(model, leave, busy)
                    }
                },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(horizontal = 20.dp)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .navigationBarsPadding(),
        ) {
            Spacer(Modifier.height(8.dp))
            // Step progress row.
            StepDots(index = state.step.ordinal)
            Spacer(Modifier.height(20.dp))

            // Covers both cancelling and the brief window after cancelled turns true but before
            // onClose has taken effect, so no step buttons stay tappable during a cancel.
            if (state.cancelling || state.cancelled) {
                Spacer(Modifier.height(48.dp))
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                Spacer(Modifier.height(16.dp))
                Text(
                    stringResource(R.string.add_cancelling),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            } else {
                // PairStep also receives the roof-pairing state, and DoneStep gets onFinished
                // itself, which matches what leave resolves to on the Done step.
                when (state.step) {
                    AddStep.TYPE -> TypeStep(state, model)
                    AddStep.DETAILS -> DetailsStep(state, model)
                    AddStep.PAIR -> PairStep(state, roofPair, model)
                    AddStep.DONE -> DoneStep(state, onFinished)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    if (state.confirmCancel) {
        // Entirely state-driven: each button and an outside dismiss only call the model, so the
        // dialog stays until the model clears confirmCancel. The message uses the trimmed name, so
        // stray spaces typed in the name field don't show.
        AlertDialog(
            onDismissRequest = model::dismissCancel,
            title = { Text(stringResource(R.string.add_cancel_title)) },
            text = {
                Text(
                    stringResource(R.string.add_cancel_text, state.name.trim()),
                )
            },
            confirmButton = {
                TextButton(onClick = CancelAddAction(model)) {
                    Text(stringResource(R.string.add_cancel_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = DismissCancelAction(model)) {
                    Text(stringResource(R.string.add_cancel_keep))
                }
            },
        )
    }
}

// ── steps ─────────────────────────────────────────────────────────────────────

@Composable
private fun StepError(message: String?) {
    // With a null message nothing is drawn and no space is reserved; a message adds its text plus
    // 12dp below it, pushing the step's buttons down.
    if (message != null) {
        Text(
            message,
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Step progress dots; the current step's dot is wider. */
@Composable
private fun StepDots(index: Int) {
    // The index comes from AddStep's ordinal, so the dots line up with the steps only while that
    // enum's declaration order and count match the four dots drawn here.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Dots before and at the current step are filled with primary, and only the current one is
        // widened. For example, index 2 gives dots 0 to 2 in primary, dot 2 at 26dp wide, and dot
        // 3 grey at 10dp.
        repeat(4) { i ->
            val active = i == index
            val reached = i <= index
            Box(
                modifier = Modifier
                    .height(6.dp)
                    .width(if (active) 26.dp else 10.dp)
                    .clip(CircleShape)
                    .background(
                        if (reached) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.surfaceVariant,
                    ),
            )
        }
    }
}

// ── Step 1: type picker ───────────────────────────────────────────────────────

@Composable
private fun TypeStep(state: AddEndpointUiState, model: AddEndpointViewModel) {
    // Step 1 only offers a choice; nothing advances until Continue calls toDetails.
    Text(stringResource(R.string.add_type_title), style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(4.dp))
    Text(
        stringResource(R.string.add_type_subtitle),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(20.dp))

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // One equally weighted tile per EndpointType entry, so the tiles share the row width and
        // follow the enum's order. The highlight is read back from state.type, so a tap shows only
        // after the model records it.
        EndpointType.entries.forEach { type ->
            val selected = state.type == type
            TypeTile(
                type = type,
                selected = selected,
                onClick = { model.selectType(type) },
                modifier = Modifier.weight(1f),
            )
        }
    }

    Spacer(Modifier.height(28.dp))
    StepError(state.error)
    // Continue needs a chosen type; whether it actually advances is up to toDetails, and any error
    // it reports shows just above.
    Button(onClick = model::toDetails, enabled = state.type != null, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.action_continue))
    }
}

/**
 * A tile shows selection three ways: a 2dp primary border instead of 1dp, an 8% primary tint over
 * the surface, and a semi-bold primary label. Clipping before border, background and clickable
 * keeps the fill and ripple inside the 16dp rounded shape.
 */
@Composable
private fun TypeTile(
    type: EndpointType,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val borderWidth = if (selected) 2.dp else 1.dp
    val borderColor = if (selected) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.outlineVariant
    val bg = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)
        else MaterialTheme.colorScheme.surface
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .border(borderWidth, borderColor, RoundedCornerShape(16.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both the icon and the label come from the type itself, so adding an EndpointType entry
        // needs no change here.
        DeviceIcon(type.deviceClass)
        Spacer(Modifier.height(10.dp))
        Text(
            stringResource(type.labelRes),
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

// ── Step 2: name + type-specific options (+ advanced ids) ─────────────────────

@Composable
private fun DetailsStep(state: AddEndpointUiState, model: AddEndpointViewModel) {
    // Step 2 edits fields held by the model; every keystroke goes through a setter and comes back
    // as state.
    Text(stringResource(R.string.add_name_title), style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(16.dp))
    OutlinedTextField(
        value = state.name,
        onValueChange = model::setName,
        label = { Text(stringResource(R.string.label_name)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )

    // Roof only: whether the roof has an LED.
    if (state.type == EndpointType.ROOF) {
        Spacer(Modifier.height(16.dp))
        // The whole row toggles the LED option, just like the switch. Both are disabled while a
        // create is running so the option can't change under an in-flight request; the row flips
        // the value it last drew.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !state.creating) { model.setRoofHasLed(!state.roofHasLed) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.add_roof_led_question),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The description follows the switch, so it always explains the option currently
                // chosen.
                Text(
                    stringResource(
                        if (state.roofHasLed) R.string.add_roof_led_yes_desc
                        else R.string.add_roof_led_no_desc,
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.width(12.dp))
            Switch(
                checked = state.roofHasLed,
                onCheckedChange = model::setRoofHasLed,
                enabled = !state.creating,
            )
        }
    }

    // "Do you know the address already?" toggle for the advanced fields below;
    // not offered for cloud adds.
    if (!state.viaCloud) {
        Spacer(Modifier.height(16.dp))
        // The row and its switch both flip showAdvanced, and the manual id fields below depend on
        // it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { model.setShowAdvanced(!state.showAdvanced) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.add_known_address),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    stringResource(R.string.add_known_address_desc),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Switch(
                checked = state.showAdvanced,
                onCheckedChange = model::setShowAdvanced,
            )
        }
    }

    // Manual ids, shown only with the advanced toggle on and not for cloud adds.
    AnimatedVisibility(visible = state.showAdvanced && !state.viaCloud) {
        // The id fields sit inside AnimatedVisibility, so turning the toggle off hides them but
        // the model keeps whatever was typed.
        Column {
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = state.rfId,
                onValueChange = SetRfIdAction(model),
                label = { Text(stringResource(R.string.cfg_rf_address)) },
                placeholder = { Text(stringResource(R.string.hint_rf_example)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // A group field is offered only for shades; other types enter just the id.
            if (state.type == EndpointType.SHADE) {
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = state.group,
                    onValueChange = SetGroupAction(model),
                    label = { Text(stringResource(R.string.cfg_channel_group)) },
                    placeholder = { Text(stringResource(R.string.hint_group_example)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }

    Spacer(Modifier.height(28.dp))
    StepError(state.error)
    Button(
        onClick = model::createEndpoint,
        // Disabled while a create is in flight so a double-tap can't create twice.
        enabled = state.name.isNotBlank() && !state.creating,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // While creating, a small onPrimary spinner replaces the label, and the button is also
        // disabled, so the size and colour just keep it readable inside the button.
        if (state.creating) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onPrimary,
            )
        } else {
            // Any error turns the label into Retry; the button still calls createEndpoint, so
            // retrying resends the same fields.
            Text(stringResource(if (state.error != null) R.string.action_retry else R.string.action_continue))
        }
    }
    Spacer(Modifier.height(8.dp))
    // The result of back() is ignored here, so this button can only step back and never leaves the
    // wizard, unlike system back.
    TextButton(
        onClick = { model.back() },
        enabled = !state.creating,
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(R.string.action_back)) }
}

// ── Step 3: optional physical pair ────────────────────────────────────────────

@Composable
private fun PairStep(state: AddEndpointUiState, roofState: RoofPairState, model: AddEndpointViewModel) {
    // roofFlow switches the whole step between the roof pairing flow and the generic pairing
    // guide; the title follows the same switch.
    val roofFlow = state.roofFlow
    Text(
        stringResource(if (roofFlow) R.string.roofpair_title else R.string.pair_title),
        style = MaterialTheme.typography.titleLarge,
    )
    Spacer(Modifier.height(4.dp))
    // Roof branch: pairing progress and answers come from the separate roof state, while errors
    // still come from the main wizard state.
    if (roofFlow) {
        // Instructions only while the roof pairing is idle.
        if (roofState.step == RoofPairStep.IDLE) {
            Text(
                stringResource(R.string.roof_pair_instructions),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(20.dp))
        } else {
            Spacer(Modifier.height(8.dp))
        }
        // Each stage of the roof flow, sending the pair signal, testing again and answering, goes
        // straight to the model; this screen only passes the current roof state down.
        RoofPairingFlow(
            state = roofState,
            onStart = model::startRoofPairing,
            onTestAgain = model::roofTestAgain,
            onAnswer = model::roofAnswer,
            onDone = null,
        )
        Spacer(Modifier.height(6.dp))
        StepError(state.error)
        // Skip is blocked while roof pairing is busy, the same condition that disables leaving the
        // wizard.
        TextButton(
            onClick = model::skipPair,
            enabled = !roofState.busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.action_skip_pair)) }
    } else {
        Text(
            stringResource(R.string.pair_subtitle),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(20.dp))
        // The guide is always given the generic shade device name, not the name typed in Details.
        PairingGuide(deviceNoun = stringResource(R.string.device_shade))
        Spacer(Modifier.height(24.dp))
        StepError(state.error)
        // Disabled while a pair signal is being sent; as with create, a spinner replaces the label
        // in the meantime.
        Button(
            onClick = model::sendPair,
            enabled = !state.pairing,
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (state.pairing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                )
            } else {
                Text(stringResource(R.string.action_send_pair_signal))
            }
        }
        Spacer(Modifier.height(6.dp))
        // Skip is disabled during pairing as well, so the wizard can't move on while a signal is
        // still in flight.
        TextButton(
            onClick = model::skipPair,
            enabled = !state.pairing,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.action_skip_pair)) }
    }
}

// ── Step 4: done ──────────────────────────────────────────────────────────────

@Composable
private fun DoneStep(state: AddEndpointUiState, onDone: () -> Unit) {
    // Step 4 only reports the outcome held in state; it changes nothing and its only action hands
    // control back to the caller.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(
                when {
                    // Verified takes precedence over paired.
                    state.verified -> R.string.done_added_verified
                    // Reached only when verified is false, so an endpoint that is both verified
                    // and paired shows the verified message.
                    state.paired -> R.string.done_added_paired
                    else -> R.string.done_added
                },
            ),
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(
                when {
                    // The description uses the same precedence as the title, so the two texts
                    // always describe the same outcome.
                    state.verified -> R.string.done_added_verified_desc
                    state.paired -> R.string.done_added_paired_desc
                    else -> R.string.done_added_desc
                },
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        // Warn when the LED cleanup failed.
        if (state.ledCleanupFailed) {
            // The warning is added below the outcome text and does not change which title or
            // description is chosen.
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.done_led_cleanup_failed),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(28.dp))
        // onDone is the screen's onFinished, the same callback that leave resolves to on this
        // step, so the button and back behave the same way.
        Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.action_done))
        }
    }
}
