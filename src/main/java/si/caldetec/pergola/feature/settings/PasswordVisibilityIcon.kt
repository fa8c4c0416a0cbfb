/*
 * Draws the show or hide icon for a password field from a shared MutableState flag. It only reads
 * the flag, and the caller toggles it.
 */
package si.caldetec.pergola.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import si.caldetec.pergola.designsystem.R

/** The reveal-toggle icon for a password field, labelled for accessibility. */
@Composable
internal fun PasswordVisibilityIcon(reveal: MutableState<Boolean>) {
    // The image and its label both follow reveal.value. A shown password offers hiding
    // (VisibilityOff), and a hidden one offers showing, so the icon recomposes when the flag
    // changes.
    Icon(
        imageVector = if (reveal.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = stringResource(
            if (reveal.value) R.string.action_hide_password else R.string.action_show_password,
        ),
    )
}
