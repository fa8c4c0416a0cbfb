package si.caldetec.pergola.feature.sites

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Top-bar back control: the view model handles the press first; leaves only if it didn't. */
@Composable
internal fun LeaveButton(
    viewModel: AddEndpointViewModel,
    leave: () -> Unit,
    busy: Boolean,
) {
    // Keyed on viewModel and leave, so a new leave callback rebuilds the handler instead of
    // calling a stale one.
    val onClick = remember(viewModel, leave) {
        { if (!viewModel.close()) leave() }
    }
    // Disabled while busy, so neither close nor leave can fire then.
    IconButton(onClick, enabled = !busy) {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
    }
}
