/*
 * Fills the top app bar's action row with a refresh control and a settings button, driven by the
 * shared SitesListUiState. During a background refresh the refresh icon is replaced by a spinner.
 * The settings button is always shown and calls the supplied callback.
 */
package si.caldetec.pergola.feature.sites

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding

/** Top app bar actions: refresh (or a spinner while refreshing) and settings. */
internal class TopAppBarActions(
    private val viewModel: SitesListViewModel,
    private val onOpenSettings: () -> Unit,
    private val stateDelegate: State<SitesListUiState>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(topAppBarScope: RowScope) {
        // With refreshing=true and loading=false the bar shows the spinner. With refreshing=true
        // and loading=true the icon stays but is disabled.
        if (stateDelegate.value.refreshing && !stateDelegate.value.loading) {
            CircularProgressIndicator(
                Modifier.padding(12.dp).size(20.dp),
                strokeWidth = 2.dp,
            )
        } else {
            val refresh = remember(viewModel) { RefreshTopBarAction(viewModel) }
            // This enabled check only matters when loading is also true, since that is the only
            // path here where refreshing can be set.
            IconButton(onClick = refresh, enabled = !stateDelegate.value.refreshing) {
                Icon(Icons.Outlined.Refresh, contentDescription = "Refresh")
            }
        }
        IconButton(onClick = onOpenSettings) {
            Icon(Icons.Outlined.Settings, contentDescription = "Settings")
        }
    }
}
