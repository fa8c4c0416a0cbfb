/*
 * Draws the add-device wizard as a scaffold whose body is chosen by state.page from
 * AddDeviceViewModel: SITE, CODE, CLAIMING or DONE. The screen holds no state of its own. Each tap
 * calls the view model, which changes the page, selection, errors and busy flags, and the body
 * redraws from them. System back goes to the view model first and leaves through onBack only when
 * that returns false. The claim code is typed or read by a camera scanner that sits behind a
 * permission gate.
 */
package si.caldetec.pergola.feature.provisioning

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.journeyapps.barcodescanner.BarcodeView
import si.caldetec.pergola.designsystem.R

/**
 * Wizard that claims a controller into a site of the account: pick or create the site, type or
 * scan the controller's claim code, then the claim runs and the result shows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddDeviceWizardScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
    model: AddDeviceViewModel = hiltViewModel(),
) {
    // The State holder is kept as well as its delegated value, because the top bar content takes
    // the holder itself rather than a snapshot.
    val uiState = model.state.collectAsStateWithLifecycle()
    val state by uiState
    // Only when model.back() returns false does system back leave the screen through onBack; a
    // true result keeps the wizard open.
    BackHandler { if (!model.back()) onBack() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.action_add_device)) },
                navigationIcon = { AddDeviceWizardTopBarContent(model, leave = onBack, stateDelegate = uiState) },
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
            // Shown only on the two input pages, as the page's enum position plus one, out of 2; a
            // page at ordinal 1 reads as step 2 of 2.
            if (state.page == WizardPage.SITE || state.page == WizardPage.CODE) {
                Text(
                    text = stringResource(R.string.claim_step_counter, state.page.ordinal + 1, 2),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            when (state.page) {
                WizardPage.SITE -> {
                    Text(stringResource(R.string.claim_step_site_title), style = MaterialTheme.typography.titleLarge)
                    // The spinner, a load error with its retry, and the site list can all show
                    // together, since each is drawn from its own field.
                    if (state.sitesLoading) Busy()
                    state.sitesError?.let { error ->
                        Text(stringResource(R.string.sites_error_title), style = MaterialTheme.typography.titleMedium)
                        Text(error, style = MaterialTheme.typography.bodyMedium)
                        TextButton(onClick = AddDeviceLoadSitesReference(model)) { Text(stringResource(R.string.action_retry)) }
                    }
                    // A listed site is marked only when new-site mode is off, so the mark moves to
                    // the new-site row as soon as that mode is on, whatever selectedSiteId holds.
                    state.sites.forEach { site ->
                        SiteOption(site.name, !state.newSiteMode && site.id == state.selectedSiteId) { model.selectSite(site.id) }
                    }
                    SiteOption(stringResource(R.string.action_new_site), state.newSiteMode, model::chooseNewSite)
                    // The name field exists only in new-site mode; hiding it here does not clear
                    // state.newSiteName.
                    if (state.newSiteMode) {
                        OutlinedTextField(
                            value = state.newSiteName,
                            onValueChange = model::setNewSiteName,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.create_site_name_label)) },
                            placeholder = { Text(stringResource(R.string.create_site_name_hint)) },
                            singleLine = true,
                        )
                    }
                    if (state.creatingSite) Busy()
                    // No onDismiss is passed, so this error has no close button and stays until
                    // the view model clears it.
                    ErrorLine(state.error)
                    Spacer(Modifier.height(16.dp))
                    // A failure that may pass on a later try labels the same button "retry".
                    Button(
                        onClick = model::continueFromSite,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.sitesLoading && !state.creatingSite,
                    ) {
                        // Retryable wins over new-site mode: with both true the button reads
                        // retry, with only newSiteMode it reads create site, otherwise continue;
                        // continueFromSite runs in every case.
                        Text(
                            stringResource(
                                when {
                                    state.retryable -> R.string.action_retry
                                    state.newSiteMode -> R.string.action_create_site
                                    else -> R.string.action_continue
                                },
                            ),
                        )
                    }
                }

                WizardPage.CODE -> {
                    Text(stringResource(R.string.claim_step_code_title), style = MaterialTheme.typography.titleLarge)
                    Text(stringResource(R.string.claim_step_code_body), style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(12.dp))
                    // Each keystroke goes to setClaimCode, and the field shows only
                    // state.claimCode, so typed text appears once the view model stores it.
                    OutlinedTextField(
                        value = state.claimCode,
                        onValueChange = model::setClaimCode,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.claim_code_label)) },
                        singleLine = true,
                    )
                    Spacer(Modifier.height(8.dp))
                    // scannerOpen lives in the view model; when it turns false the camera view
                    // leaves composition and QrScanner's release hook pauses it.
                    if (state.scannerOpen) {
                        Text(stringResource(R.string.scan_qr_title), style = MaterialTheme.typography.titleMedium)
                        // The camera permission is asked for only once the scanner is opened; no
                        // onGranted is given, because QrScanner starts the camera itself once the
                        // gate lets it compose.
                        PermissionGate(
                            permissions = arrayOf(Manifest.permission.CAMERA),
                            rationale = R.string.camera_permission_needed,
                            allow = R.string.action_allow_camera,
                            denied = R.string.camera_permission_denied_settings,
                        ) {
                            QrScanner(model::onQrScanned)
                        }
                        // The close button sits outside the gate, so the scanner can be closed
                        // while the permission text is still showing.
                        TextButton(onClick = { model.setScannerOpen(false) }) { Text(stringResource(R.string.action_close_scanner)) }
                    } else {
                        OutlinedButton(onClick = { model.setScannerOpen(true) }) { Text(stringResource(R.string.action_scan_qr)) }
                    }
                    ErrorLine(state.error)
                    Spacer(Modifier.height(16.dp))
                    // Unlike the site page's button, this one is never disabled, so every press
                    // reaches submit.
                    Button(onClick = model::submit, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(if (state.retryable) R.string.action_retry else R.string.action_continue))
                    }
                }

                // Only a spinner and no buttons; system back still goes through model.back().
                WizardPage.CLAIMING -> Busy(stringResource(R.string.prov_claiming))

                WizardPage.DONE -> {
                    Text(stringResource(R.string.claim_done_body), style = MaterialTheme.typography.titleMedium)
                    // The site name and device id each show only when non-null; onDone below is
                    // the only way forward from this page.
                    state.doneSiteName?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
                    state.doneDeviceId?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.action_done)) }
                }
            }
        }
    }
}

/** One radio row of the site page. */
@Composable
private fun SiteOption(label: String, selected: Boolean, onSelect: () -> Unit) {
    // The row and the radio button both call onSelect, so a tap on the label selects the same as a
    // tap on the circle.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * The camera preview of the QR library, decoding for as long as it is shown; each decoded text
 * goes to [onScanned].
 */
@Composable
private fun QrScanner(onScanned: (String) -> Unit) {
    // AndroidView creates the BarcodeView once and keeps it across recompositions, so onScanned is
    // the one captured at creation.
    AndroidView(
        factory = { context ->
            BarcodeView(context).apply {
                // decodeContinuous keeps decoding after each hit, so the same code can be
                // delivered many times while it stays in view; a result with null text is dropped.
                decodeContinuous { result -> result.text?.let(onScanned) }
                // The camera starts right after creation; onRelease pauses it when the view leaves
                // composition, for example when the scanner is closed or the page changes.
                resume()
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f),
        onRelease = BarcodeView::pause,
    )
}
