/*
 * Renders the empty sites list for staff: centred title and body text plus an outlined button that
 * asks the view model to refresh. It reads the shared SitesListUiState through the passed State,
 * so a change to refreshing recomposes this content and toggles the button.
 */
package si.caldetec.pergola.feature.sites

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.R

/** Empty state shown to staff, with a refresh button. */
internal class EmptyStaffStateContent(
    private val viewModel: SitesListViewModel,
    private val stateDelegate: State<SitesListUiState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            stringResource(R.string.sites_empty_title),
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.sites_empty_staff_body),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(20.dp))
        // Remembered per view model, like the other actions on this screen.
        val refresh = remember(viewModel) { RefreshEmptyAction(viewModel) }
        // The button is disabled while a refresh is in flight, so repeated taps cannot start
        // overlapping refreshes from this button. It is enabled again once refreshing goes false.
        OutlinedButton(onClick = refresh, enabled = !stateDelegate.value.refreshing) { Text("Refresh") }
    }
}
