/*
 * Shows the signed-in account's sites with pull-to-refresh and a snackbar, and layers the
 * create-site and take-over dialogs over the Scaffold. One collected state drives everything: the
 * snapshot decides what is drawn here, and the State object itself is passed to the helper content
 * classes. User actions go to view model methods, such as refresh on first composition and on
 * pull, messageShown after a snackbar, and the create, link and take-over calls. When the list is
 * empty, the body is chosen in order by loading, load error, then audience.
 */
package si.caldetec.pergola.feature.sites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.TimeZone
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.component.CloudLinkLine
import si.caldetec.pergola.designsystem.component.SkeletonCard

/**
 * Sites of the signed-in account. What the body offers follows the audience: managers create
 * sites, staff refresh, customers without a site link a controller found on the LAN or control
 * it locally. The view model does not load by itself, so the screen refreshes when it appears.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SitesListScreen(
    onSite: (siteId: String, name: String) -> Unit,
    onAddDevice: () -> Unit,
    onSettings: () -> Unit,
    onControl: () -> Unit,
    model: SitesListViewModel = hiltViewModel(),
) {
    // Kept as the State rather than read with by, so it can be handed to helper content classes;
    // reading value here still recomposes this screen on every change.
    val stateDelegate = model.uiState.collectAsStateWithLifecycle()
    val state = stateDelegate.value
    // Remembered so the same host survives recompositions; a fresh one would drop a snackbar that
    // is being shown.
    val snackbar = remember { SnackbarHostState() }

    // Keyed on the model, so refresh runs once on entering composition and again only if a
    // different view model is supplied, not on recomposition.
    LaunchedEffect(model) { model.refresh() }
    // The message is cleared once the snackbar has been shown, so it is not shown again.
    LaunchedEffect(state.message) {
        // showSnackbar suspends until the snackbar is dismissed or times out, and only then is
        // messageShown called. If message changes first, the effect restarts with the new key and
        // the old message is never acknowledged.
        state.message?.let {
            snackbar.showSnackbar(it)
            model.messageShown()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.sites_title)) },
                // Called, not handed over as the lambda: the Compose compiler gives a class with a
                // composable function supertype no composable invoke for a caller of that type.
                actions = { TopAppBarActions(model, onSettings, stateDelegate)(this) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            // Staff and managers add controllers to sites; customers link theirs from the LAN.
            if (state.audience != SitesAudience.CUSTOMER) {
                // Customers see no button here; their way in is the link button in the empty
                // customer state.
                ExtendedFloatingActionButton(onClick = onAddDevice) { Text(stringResource(R.string.action_add_device)) }
            }
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = remember(model) { RefreshSitesCallback(model) },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // The empty branch also covers loading and load failure, since those are only shown
            // while no sites are held.
            if (state.sites.isEmpty()) {
                // Scrollable, so a pull also refreshes the empty and error states.
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Branch order matters. While loading, skeletons hide any stale error. An
                    // error then wins over every audience, and any audience other than MANAGER or
                    // STAFF falls to the customer state. For example, loading true with loadError
                    // set shows only two skeleton cards.
                    when {
                        state.loading -> repeat(2) { SkeletonCard() }
                        // The helper instances are built and invoked in place, as TopAppBarActions
                        // is above.
                        state.loadError != null -> ErrorStateContent(model, onControl, stateDelegate)()
                        state.audience == SitesAudience.MANAGER -> EmptyManagerStateContent(model)()
                        state.audience == SitesAudience.STAFF -> EmptyStaffStateContent(model, stateDelegate)()
                        else -> EmptyCustomerState(state, model, onControl)
                    }
                }
            } else {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
                    // Items are given by count, with the key and content type supplied as objects
                    // built over the same sites list. The key is each site's id, so ids must be
                    // unique, and ItemsNullContentType returns null for every row.
                    items(
                        state.sites.size,
                        key = ItemsKeyLookup({ it.id }, state.sites),
                        contentType = ItemsContentTypeLookup(ItemsNullContentType, state.sites),
                    ) { with(SiteItemContent(state.sites, onSite)) { Content(it) } }
                    // Managers get a create-site row after the last site; with no sites they reach
                    // the same action from the empty manager state.
                    if (state.audience == SitesAudience.MANAGER) {
                        item { with(CreateSiteItem(model)) { Content() } }
                    }
                }
            }
        }
    }

    // Placed after the Scaffold, so the dialog is drawn over the screen whenever createSite is
    // set.
    state.createSite?.let { form ->
        // The form stays open until the view model clears it: on success, or on dismiss while idle.
        AlertDialog(
            onDismissRequest = model::dismissCreateSite,
            title = { Text(stringResource(R.string.action_create_site)) },
            text = {
                OutlinedTextField(
                    value = form.name,
                    onValueChange = model::setNewSiteName,
                    enabled = !form.busy,
                    label = { Text(stringResource(R.string.create_site_name_label)) },
                    placeholder = { Text(stringResource(R.string.create_site_name_hint)) },
                    // The site gets this device's time zone, as the view model sends it.
                    supportingText = {
                        Text(form.error ?: (stringResource(R.string.create_site_timezone) + ": " + TimeZone.getDefault().id))
                    },
                    isError = form.error != null,
                    singleLine = true,
                )
            },
            confirmButton = {
                Button(onClick = model::submitCreateSite, enabled = !form.busy) { CreateSiteDialogButtonContent(form)(this) }
            },
            dismissButton = {
                TextButton(onClick = model::dismissCreateSite, enabled = !form.busy) {
                    // The field and both buttons are disabled while busy, so neither the name nor
                    // the form's state can change mid-submit.
                    Text(stringResource(R.string.action_cancel))
                }
            },
        )
    }

    // The dialog is shown as long as a take-over device id is set; both answers are passed on to
    // the view model.
    if (state.link.takeOverDeviceId != null) {
        // Remembered per model, so recompositions reuse one callback instance, and the outside-tap
        // dismissal and the No button share it.
        val dismiss = remember(model) { DismissTakeOverCallback(model) }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(stringResource(R.string.sites_link_takeover_title)) },
            text = { Text(stringResource(R.string.sites_link_takeover_text)) },
            confirmButton = {
                TextButton(onClick = remember(model) { ConfirmTakeOverCallback(model) }) {
                    Text(stringResource(R.string.action_yes))
                }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.action_no)) } },
        )
    }
}

/**
 * A customer without a site: who to ask, a search of the LAN for their controller to link it to
 * the account, and local control.
 */
@Composable
private fun EmptyCustomerState(state: SitesListUiState, model: SitesListViewModel, onControl: () -> Unit) {
    // No layout of its own: these children are placed in the caller's centred, scrolling Column.
    Text(
        stringResource(R.string.sites_empty_customer_title),
        style = MaterialTheme.typography.titleMedium,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(8.dp))
    Text(
        stringResource(R.string.sites_empty_customer_body),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(16.dp))
    Text(stringResource(R.string.sites_empty_customer_installer_title), style = MaterialTheme.typography.titleSmall)
    // Without an email the installer line uses a separate text instead of formatting a null into
    // the message.
    Text(
        state.email?.let { stringResource(R.string.sites_empty_customer_installer, it) }
            ?: stringResource(R.string.sites_empty_customer_installer_noemail),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(20.dp))
    // Disabled while a link attempt is busy, so a second search cannot start on top of the first.
    Button(onClick = { model.linkController() }, enabled = !state.link.busy) {
        Text(stringResource(R.string.action_link_controller))
    }
    Spacer(Modifier.height(8.dp))
    // Searching takes precedence over noneFound. Otherwise the cloud link line shows the current
    // link status, and its retry starts linkController again.
    when {
        state.link.searching -> Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.sites_link_searching), style = MaterialTheme.typography.bodySmall)
        }
        state.link.noneFound -> Text(stringResource(R.string.sites_link_none), style = MaterialTheme.typography.bodySmall)
        else -> CloudLinkLine(state.link.status, onRetry = { model.linkController() })
    }
    Spacer(Modifier.height(20.dp))
    Text(
        stringResource(R.string.sites_empty_customer_local),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Local control goes through onControl and needs no site or link.
    OutlinedButton(onClick = onControl) { Text(stringResource(R.string.action_control_local)) }
}
