package si.caldetec.pergola.feature.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import si.caldetec.pergola.designsystem.R

/** Label of the button that fetches the controller's settings again after a failed fetch. */
@Composable
internal fun RetryLabel() {
    Text(stringResource(R.string.action_retry))
}
