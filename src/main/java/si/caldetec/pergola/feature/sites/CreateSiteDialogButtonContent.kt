/*
 * Supplies the confirm button's row content for the create-site dialog, choosing from a
 * CreateSiteUiState snapshot passed in at construction. Busy takes priority over error: while busy
 * only a spinner shows, otherwise the label reads retry when an error is present and create when
 * not.
 */
package si.caldetec.pergola.feature.sites

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.R

/** Confirm button content of the create-site dialog: a spinner while busy, otherwise create or retry. */
internal class CreateSiteDialogButtonContent(
    private val state: CreateSiteUiState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(buttonScope: RowScope) {
        if (state.busy) {
            // The spinner is sized to 18.dp and tinted onPrimary to match the button's content
            // colour.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            // Any non-null error switches the label to retry, but only once busy is false.
            Text(
                if (state.error != null) stringResource(R.string.action_retry)
                else stringResource(R.string.action_create),
            )
        }
    }
}
