/*
 * Draws the screen's top bar with a fixed title and an overflow menu whose open flag lives in the
 * caller-supplied menuOpen. Every item first sets menuOpen to false, then acts by calling an
 * injected callback or, for connect or reconfigure, by setting showManualIp. The account fields of
 * state pick the middle item, and since state is read during composition the menu follows account
 * changes.
 */
package si.caldetec.pergola.feature.sites

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Top app bar with the overflow menu: Set up controller, connect or reconfigure,
 * sign in, Sites, Settings. Pure UI.
 */
class ControlTopAppBar(
    private val menuOpen: MutableState<Boolean>,
    private val onOpenSettings: () -> Unit,
    private val onCloudLogin: () -> Unit,
    private val onSetUpController: () -> Unit,
    private val onOpenSites: () -> Unit,
    private val state: State<ControlUiState>,
    private val showManualIp: MutableState<Boolean>
) {
    /**
     * TopAppBar is marked experimental in Material 3, so the opt-in is required to call it.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // The bar uses the theme background as its container colour instead of the default bar
        // colour.
        TopAppBar(
            title = {
                Text("Pergola")
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background
            ),
            actions = {
                IconButton(onClick = { menuOpen.value = true }) {
                    // The button only opens the menu; closing happens through onDismissRequest or
                    // an item click.
                    Icon(imageVector = Icons.Default.MoreVert, contentDescription = "Menu")
                }
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    DropdownMenuItem(
                        text = { Text("Set up controller") },
                        leadingIcon = { Icon(imageVector = Icons.Default.Settings, contentDescription = "Settings") },
                        onClick = {
                            menuOpen.value = false; onSetUpController()
                        })
                    // No callback runs here; showing the manual IP entry is left to whoever
                    // observes showManualIp.
                    DropdownMenuItem(text = { Text("Connect or reconfigure") }, onClick = {
                        menuOpen.value = false; showManualIp.value = true
                    })
                    // Three cases: signed out shows sign-in, signed-in staff shows Sites,
                    // signed-in non-staff shows neither.
                    if (!state.value.account.signedIn) {
                        DropdownMenuItem(text = { Text("Sign in with Vinecloud") }, onClick = {
                            menuOpen.value = false; onCloudLogin()
                        })
                    } else if (state.value.account.staff) {
                        DropdownMenuItem(text = { Text("Sites") }, onClick = {
                            menuOpen.value = false; onOpenSites()
                        })
                    }
                    // Settings is shown in every case and shares its icon with Set up controller.
                    DropdownMenuItem(
                        text = { Text("Settings") },
                        leadingIcon = { Icon(imageVector = Icons.Default.Settings, contentDescription = "Settings") },
                        onClick = {
                            menuOpen.value = false; onOpenSettings()
                        })
                }
            })
    }
}
