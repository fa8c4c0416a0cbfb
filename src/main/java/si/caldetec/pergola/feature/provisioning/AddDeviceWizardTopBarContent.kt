package si.caldetec.pergola.feature.provisioning

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import si.caldetec.pergola.designsystem.R

/**
 * Navigation button for the wizard's top bar: back arrow on the code page, close
 * elsewhere, disabled while claiming. A click goes through [AddDeviceViewModel.back]
 * first and only calls [leave] when the view model has nothing to go back to.
 */
@Composable
internal fun AddDeviceWizardTopBarContent(
    viewModel: AddDeviceViewModel,
    leave: () -> Unit,
    stateDelegate: State<AddDeviceUiState>,
) {
    // Reading through the delegate recomposes the button whenever the page changes.
    val ui by stateDelegate
    // Every click tries an in-wizard step back first, so closing happens only from where back()
    // returns false.
    IconButton(
        onClick = { if (!viewModel.back()) leave() },
        enabled = ui.page != WizardPage.CLAIMING,
    ) {
        // Only the icon varies by page; the click behaviour is the same.
        when (ui.page) {
            WizardPage.CODE -> Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.action_back),
            )
            else -> Icon(
                Icons.Filled.Close,
                contentDescription = stringResource(R.string.action_close),
            )
        }
    }
}
