/*
 * Renders the settings screen's back arrow as an icon button that only invokes the supplied
 * onBack. Navigation is left to the caller.
 */
package si.caldetec.pergola.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import si.caldetec.pergola.designsystem.R

@Composable
internal fun SettingsScreenBackButton(
    onBack: () -> Unit,
) {
    IconButton(onClick = onBack) {
        // AutoMirrored flips the arrow in right-to-left layouts, and the label comes from the
        // design system's strings.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.action_back),
        )
    }
}
