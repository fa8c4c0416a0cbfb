/*
 * Renders a lazy-list entry as a text button that starts site creation through the held view
 * model.
 */
package si.caldetec.pergola.feature.sites

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CreateSiteItem(
    private val viewModel: SitesListViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        TextButton(
            onClick = viewModel::openCreateSite,
            modifier = Modifier.padding(top = 4.dp)
        ) {
            Text("Create site")
        }
    }
}
