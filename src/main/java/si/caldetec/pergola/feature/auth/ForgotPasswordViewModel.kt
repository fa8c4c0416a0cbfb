/*
 * Holds the reset form state and sends one request at a time. send checks that no request is
 * running and that the trimmed email looks like an address. It then marks the state as loading and
 * calls the cloud in viewModelScope. Success sets sent; failure turns the PergolaError into text
 * through accountErrorText.
 */
package si.caldetec.pergola.feature.auth

import android.content.Context
import android.util.Patterns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import si.caldetec.pergola.auth.CloudAuthManager
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.domain.util.DataResult

/** Asks the cloud to email a password-reset link. */
@HiltViewModel
class ForgotPasswordViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cloudAuth: CloudAuthManager,
) : ViewModel() {

    private val _state = MutableStateFlow(ForgotPasswordUiState())
    val state: StateFlow<ForgotPasswordUiState> = _state.asStateFlow()

    /**
     * Any edit clears the error, so a stale message doesn't stay under a corrected address.
     */
    fun onEmailChange(value: String) = _state.update { it.copy(email = value, error = null) }

    fun send() {
        // Snapshot taken before the launch; the request uses this email even if the state changes
        // later.
        val s = _state.value
        if (s.loading) return
        if (!Patterns.EMAIL_ADDRESS.matcher(s.email.trim()).matches()) {
            _state.update { it.copy(error = context.getString(R.string.register_error_email)) }
            return
        }
        // Loading is set before the coroutine starts, so a second send() call sees it and returns.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            when (val outcome = cloudAuth.forgotPassword(s.email)) {
                is DataResult.Success -> _state.update { it.copy(loading = false, sent = true) }
                is DataResult.Failure -> _state.update {
                    it.copy(loading = false, error = context.accountErrorText(outcome.error))
                }
            }
        }
    }
}
