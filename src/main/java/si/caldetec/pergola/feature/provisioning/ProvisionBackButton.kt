package si.caldetec.pergola.feature.provisioning

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import si.caldetec.pergola.designsystem.R

@Composable
internal fun ProvisionBackButton(
    viewModel: ProvisionViewModel,
    onClose: () -> Unit,
    state: State<ProvisionUiState>
) {
    // Disabled during the PROVISIONING step, so neither back() nor onClose() can run while
    // provisioning is in progress.
    IconButton(
        // Step back inside the wizard; close the screen once there is nowhere left to go back to.
        onClick = { if (!viewModel.back()) onClose() },
        enabled = state.value.step != ProvStep.PROVISIONING
    ) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back))
    }
}
