/*
 * Draws the show/hide password icon, choosing both image and spoken label from one shared flag.
 */
package si.caldetec.pergola.feature.provisioning

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import si.caldetec.pergola.designsystem.R

@Composable
internal fun PasswordVisibilityIcon(passwordVisible: MutableState<Boolean>) {
    // Image and label both name the next action: while the password is visible, the crossed-out
    // eye and the hide label appear.
    Icon(
        if (passwordVisible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = stringResource(
            if (passwordVisible.value) R.string.action_hide_password
            else R.string.action_show_password
        )
    )
}
