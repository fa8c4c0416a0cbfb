/*
 * Draws one update panel whose emphasis follows required. When it is set, the panel's top
 * highlight is lit, the required line is added, and the download button becomes Primary rather
 * than Secondary. latest only fills the title string, and the button passes url to the platform
 * URI handler.
 */
package si.caldetec.pergola.designsystem.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.theme.PergolaSpacing
import si.caldetec.pergola.designsystem.theme.brandText
import si.caldetec.pergola.designsystem.theme.brandTextSecondary

/**
 * A newer app version: names [latest], says so when the update is [required], and opens [url]
 * in the browser to download it.
 */
@Composable
fun AppUpdateNotice(latest: String, url: String, required: Boolean, modifier: Modifier = Modifier) {
    // Read here because composition locals can only be read during composition, not inside the
    // click lambda.
    val uriHandler = LocalUriHandler.current
    PergolaPanel(modifier.fillMaxWidth(), contentPadding = PaddingValues(PergolaSpacing.cardPadding), topHighlight = required) {
        Column {
            Text(stringResource(R.string.app_update_available, latest), color = brandText, style = MaterialTheme.typography.titleSmall)
            // The required line brings its own 4 dp gap, and the 12 dp gap before the button stays
            // the same either way.
            if (required) {
                Spacer(Modifier.height(4.dp))
                Text(stringResource(R.string.app_update_required), color = brandTextSecondary, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(12.dp))
            PergolaButton(
                stringResource(R.string.action_download_update),
                onClick = { uriHandler.openUri(url) },
                modifier = Modifier.fillMaxWidth(),
                variant = if (required) PergolaButtonVariant.Primary else PergolaButtonVariant.Secondary,
            )
        }
    }
}
