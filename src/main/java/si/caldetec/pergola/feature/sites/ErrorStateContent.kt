/*
 * Renders the sites screen body after a failed load: a title, the loadError text from shared
 * state, a retry button and a text button that hands off to local control via the callback. Retry
 * goes through RefreshErrorAction, which calls viewModel.refresh(). The same State read drives
 * both the message and the retry button's enabled flag.
 */
package si.caldetec.pergola.feature.sites

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.R

/**
 * Sites screen body when loading failed: the error message, a retry button and a way to
 * [onOpenLocalControl].
 */
internal class ErrorStateContent(
    private val viewModel: SitesListViewModel,
    private val onOpenLocalControl: () -> Unit,
    private val stateDelegate: State<SitesListUiState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            stringResource(R.string.sites_error_title),
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        // A null loadError falls back to the elvis default, so the message Text and its spacing
        // stay in the layout either way.
        val message = stateDelegate.value.loadError ?: ""
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(20.dp))
        val refresh = remember(viewModel) { RefreshErrorAction(viewModel) }
        // The retry button is greyed out while refreshing, but the local-control button below
        // stays enabled throughout.
        Button(onClick = refresh, enabled = !stateDelegate.value.refreshing) { Text(stringResource(R.string.action_retry)) }
        Spacer(Modifier.height(4.dp))
        TextButton(onClick = onOpenLocalControl) { Text(stringResource(R.string.action_control_local)) }
    }
}
