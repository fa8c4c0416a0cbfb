/*
 * Fills a save button's row with a small progress spinner while a save is pending, and with the
 * localized save label otherwise.
 */
package si.caldetec.pergola.feature.sites

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.R

@Composable
internal fun RowScope.SaveButtonContent(saving: MutableState<Boolean>) {
    // Reading the state here makes the content recompose when a save starts or finishes.
    if (saving.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = MaterialTheme.colorScheme.onPrimary,
        )
    } else {
        Text(text = stringResource(R.string.action_save))
    }
}
