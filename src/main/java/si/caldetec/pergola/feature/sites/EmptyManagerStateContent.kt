/*
 * Renders the empty sites list for managers: a centred title, an explanatory body and a button
 * that starts site creation through the view model. The click handler is an OpenCreateSiteAction
 * kept across recompositions, so the button receives the same lambda until the view model changes.
 */
package si.caldetec.pergola.feature.sites

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.R

/** Empty state shown to managers, with a button to create a site. */
internal class EmptyManagerStateContent(
    private val viewModel: SitesListViewModel,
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
            stringResource(R.string.sites_empty_manager_body),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(20.dp))
        // Keyed on viewModel. A different view model instance yields a new action, and otherwise
        // the existing one is reused instead of allocating a fresh lambda on each recomposition.
        val openCreateSite = remember(viewModel) { OpenCreateSiteAction(viewModel) }
        Button(onClick = openCreateSite) {
            Text("Create site")
        }
    }
}
