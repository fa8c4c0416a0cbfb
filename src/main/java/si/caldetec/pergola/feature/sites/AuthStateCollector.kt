package si.caldetec.pergola.feature.sites

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import si.caldetec.pergola.domain.repository.AuthState
import si.caldetec.pergola.domain.repository.isStaff

/** Reacts to auth transitions: flip account flags, and (re)load the account's controllers. */
internal class AuthStateCollector(
    private val viewModel: ControlViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<AuthState> {

    override suspend fun emit(state: AuthState) {
        // Any state other than SignedIn yields a null profile, so every flag below reads as signed
        // out.
        val profile = (state as? AuthState.SignedIn)?.profile
        viewModel._state.update {
            it.copy(account = it.account.copy(signedIn = profile != null,
                email = profile?.email,
                staff = profile?.role?.isStaff() == true))
        }
        // Each emission cancels the previous refresh loop first, so at most one account loop runs.
        viewModel.accountJob?.cancel()
        if (profile != null && !profile.role.isStaff()) {
            // The spinner shows only when no account devices are cached yet; a cached list stays
            // visible during reload.
            viewModel._state.update { it.copy(accountPending = viewModel.accountDevices.value.isEmpty()) }
            viewModel.accountJob = scope.launch {
                while (isActive) {
                    // Suspends until active is true, so refreshes pause while the screen is
                    // inactive.
                    viewModel.active.first { it }
                    viewModel.loadAccountDevices()
                    // Cleared after every load, so the spinner ends after the first pass.
                    viewModel._state.update { it.copy(accountPending = false) }
                    // Refresh every 8s while a tile is reached via the cloud,
                    // else every 20s.
                    val delayMs = if (viewModel._state.value.devices.any { it.path == ControllerPath.CLOUD }) {
                        ControlViewModel.ACCOUNT_POLL_CLOUD_MS
                    } else {
                        ControlViewModel.ACCOUNT_POLL_MS
                    }
                    delay(delayMs)
                }
            }
        } else {
            // Signed-out or a staff account: no controller list to merge,
            // so drop any stale account devices.
            viewModel.accountDevices.value = emptyList()
            viewModel._state.update { it.copy(accountPending = false) }
        }
    }
}
