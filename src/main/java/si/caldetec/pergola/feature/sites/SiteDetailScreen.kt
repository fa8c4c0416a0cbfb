/*
 * Renders one site's devices from the view model's uiState: a top bar with the title and a stream
 * badge, an optional command-error row, then either an empty-state message or a list of entity
 * cards. The screen keeps no state of its own, so every part is redrawn from the collected state.
 * Actions go out through onBack and the view model: clearError drops the error row, and each
 * card's commands reach onCommand together with the entity they came from. The view model is
 * resolved through Hilt unless one is passed in.
 */
package si.caldetec.pergola.feature.sites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.component.ConnectionState
import si.caldetec.pergola.designsystem.component.ConnectionStatus
import si.caldetec.pergola.designsystem.component.EntityCard
import si.caldetec.pergola.domain.model.StreamStatus
import si.caldetec.pergola.domain.model.TransportMode

/**
 * One site's devices, kept live by the cloud state stream, with their controls. The site id comes
 * to the view model as the route's argument; [siteName] only titles the screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SiteDetailScreen(
    siteName: String,
    onBack: () -> Unit,
    model: SiteDetailViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so no updates are drawn in the
    // background; on return the latest value is shown.
    val state by model.uiState.collectAsStateWithLifecycle()

    // The content lambda's padding is applied to the inner Column, so the error row and the list
    // start below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(siteName.ifBlank { stringResource(R.string.site_fallback_title) }) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.action_back),
                        )
                    }
                },
                actions = {
                    // The stream's state, not the site's: "live" while updates arrive.
                    when (state.streamStatus) {
                        // Only CONNECTED gets the cloud badge, with a label that overrides the
                        // default.
                        StreamStatus.CONNECTED ->
                            ConnectionStatus(ConnectionState.CLOUD, label = stringResource(R.string.stream_live))
                        StreamStatus.CONNECTING -> ConnectionStatus(ConnectionState.CONNECTING)
                        // RECONNECTING uses the same connecting badge as CONNECTING and differs
                        // only by its label.
                        StreamStatus.RECONNECTING ->
                            ConnectionStatus(ConnectionState.CONNECTING, label = stringResource(R.string.status_reconnecting))
                        // DISCONNECTED shows offline with the badge's default label.
                        StreamStatus.DISCONNECTED -> ConnectionStatus(ConnectionState.OFFLINE)
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The last command error stays until it is dismissed or replaced by the next one.
            state.commandError?.let { error ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the message all the width the close button does not take,
                    // so a long error wraps instead of pushing the button off the row.
                    Text(
                        error,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The row is drawn only while commandError is non-null, so it disappears once
                    // clearError takes effect.
                    IconButton(onClick = model::clearError) {
                        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.action_close))
                    }
                }
            }
            // The empty check is on entities only, so the error row above can still show when
            // there are no devices.
            if (state.entities.isEmpty()) {
                // fillMaxSize with centred arrangement places the two texts in the middle of the
                // space left below the error row.
                Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(stringResource(R.string.site_no_devices), style = MaterialTheme.typography.titleMedium)
                    Text(
                        stringResource(R.string.site_no_devices_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Keys by eid keep each card's composition state with its entity when the list
                    // changes order or content, and LazyColumn rejects duplicate keys, so eids
                    // must be unique within the list. The transport badge is the same for every
                    // card, and a card accepts input only while its entity is available.
                    items(state.entities, key = { it.eid }) { entity ->
                        EntityCard(
                            entity = entity,
                            onCommand = { model.onCommand(entity, it) },
                            mode = if (state.showTransportBadge) TransportMode.CLOUD else null,
                            enabled = entity.available,
                        )
                    }
                }
            }
        }
    }
}
