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
import si.caldetec.pergola.domain.util.PergolaError

/**
 * Creates a cloud account. On success the screen switches to "check your email" ([RegisterUiState.sent]),
 * from where the verification email can be sent again.
 */
@HiltViewModel
class RegisterViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cloudAuth: CloudAuthManager,
) : ViewModel() {

    private val _state = MutableStateFlow(RegisterUiState())
    val state: StateFlow<RegisterUiState> = _state.asStateFlow()

    /**
     * Any edit clears the shown error, so a stale message does not stay next to new input.
     */
    fun onNameChange(value: String) = _state.update { it.copy(name = value, error = null) }
    fun onEmailChange(value: String) = _state.update { it.copy(email = value, error = null) }
    fun onPasswordChange(value: String) = _state.update { it.copy(password = value, error = null) }
    fun onConfirmChange(value: String) = _state.update { it.copy(confirm = value, error = null) }

    fun register() {
        val s = _state.value
        if (s.loading) return
        // Checked in form order, so the first wrong field is the one named.
        val problem = when {
            !Patterns.EMAIL_ADDRESS.matcher(s.email.trim()).matches() -> R.string.register_error_email
            s.password.length < MIN_PASSWORD -> R.string.register_error_password
            s.confirm != s.password -> R.string.register_error_mismatch
            else -> null
        }
        if (problem != null) {
            _state.update { it.copy(error = context.getString(problem)) }
            return
        }
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            when (val outcome = cloudAuth.register(s.email, s.password, s.name)) {
                is DataResult.Success -> _state.update { it.copy(loading = false, sent = true) }
                is DataResult.Failure -> _state.update {
                    it.copy(loading = false, error = context.accountErrorText(outcome.error))
                }
            }
        }
    }

    /** Sends the verification email again to the address the account was created with. */
    fun resend() {
        if (_state.value.resending) return
        _state.update { it.copy(resending = true, error = null) }
        viewModelScope.launch {
            val outcome = cloudAuth.resendVerification(_state.value.email)
            _state.update {
                it.copy(
                    resending = false,
                    error = (outcome as? DataResult.Failure)?.let { f -> context.accountErrorText(f.error) },
                )
            }
        }
    }

    private companion object {
        const val MIN_PASSWORD = 8
    }
}

/**
 * Error text for the account requests that are not a sign-in (register, resend, reset link):
 * no network, too many attempts (HTTP 429), or a plain failure.
 */
internal fun Context.accountErrorText(error: PergolaError): String = getString(
    when {
        error is PergolaError.Unreachable -> R.string.login_error_network
        error is PergolaError.Api && error.httpCode == 429 -> R.string.login_error_rate_limited
        else -> R.string.register_error_generic
    },
)
