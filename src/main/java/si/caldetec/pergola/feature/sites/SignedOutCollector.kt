/*
 * Copies a sign-out notice's last email and session-ended flag into the view model's account
 * state.
 */
package si.caldetec.pergola.feature.sites

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import si.caldetec.pergola.domain.repository.SignedOutInfo

/** Records the last email + session notice after sign-out. */
internal class SignedOutCollector(private val viewModel: ControlViewModel) : FlowCollector<SignedOutInfo> {
    override suspend fun emit(info: SignedOutInfo) = viewModel._state.update {
        // Only these two account fields change; signedIn, email and staff keep their current
        // values.
        it.copy(account = it.account.copy(
            lastEmail = info.lastEmail, sessionEnded = info.sessionEnded))
    }
}
