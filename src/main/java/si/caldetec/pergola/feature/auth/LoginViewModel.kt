/*
 * Drives the sign-in screen by holding a LoginUiState in a StateFlow that the UI observes. It
 * offers two paths: password sign-in through cloudAuth and OIDC sign-in through oidcAuth. Editing
 * a field clears any error. Each attempt sets loading, then a viewModelScope coroutine writes
 * either signedIn or a localized error back into the state. The OIDC path needs beginOidcLogin
 * first, which hands an authorization intent to the caller, and then onAuthorizationResult with
 * the intent that comes back.
 */
package si.caldetec.pergola.feature.auth

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import si.caldetec.pergola.auth.AuthConfig
import si.caldetec.pergola.auth.CloudAuthManager
import si.caldetec.pergola.auth.OidcAuthManager
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.domain.repository.SettingsRepository
import si.caldetec.pergola.domain.repository.isStaff
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError

@HiltViewModel
class LoginViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cloudAuth: CloudAuthManager,
    private val oidcAuth: OidcAuthManager,
    private val settings: SettingsRepository,
) : ViewModel() {

    /**
     * The initial state is seeded from the last signed-out info, so the previous email is
     * prefilled and sessionEnded is carried over. A null lastEmail becomes an empty field.
     */
    private val _state = MutableStateFlow(
        cloudAuth.signedOutInfo.value.let { info ->
            LoginUiState(email = info.lastEmail.orEmpty(), sessionEnded = info.sessionEnded)
        },
    )
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    var oidcEnabled: Boolean = false
        private set

    fun onEmailChange(value: String) = _state.update { it.copy(email = value, error = null) }
    fun onPasswordChange(value: String) = _state.update { it.copy(password = value, error = null) }

    fun signIn() {
        // The email is trimmed before the check, so an address of only spaces counts as empty, but
        // the password is not trimmed.
        val email = _state.value.email.trim()
        val password = _state.value.password
        if (email.isEmpty() || password.isEmpty()) {
            _state.update { it.copy(error = context.getString(R.string.login_error_empty)) }
            return
        }
        // Loading is set synchronously before the coroutine starts, and both result branches below
        // clear it again.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            when (val outcome = cloudAuth.login(email, password)) {
                is DataResult.Success -> _state.update {
                    // isStaff is derived from the role in the returned login data.
                    it.copy(loading = false, signedIn = true, isStaff = outcome.data.role.isStaff())
                }
                is DataResult.Failure -> {
                    _state.update {
                        it.copy(
                            loading = false,
                            error = messageFor(outcome.error),
                        )
                    }
                }
            }
        }
    }

    /**
     * Maps a failure to a localized message. Unauthorized and unrecognized Api codes both give the
     * invalid-credentials text, and any other error type falls back to the generic sign-in
     * failure.
     */
    private fun messageFor(error: PergolaError): String = when (error) {
        PergolaError.Unauthorized -> context.getString(R.string.login_error_invalid)
        is PergolaError.Api -> when {
            // HTTP 429: too many attempts
            error.httpCode == 429 -> context.getString(R.string.login_error_rate_limited)
            // The 429 check runs first, so a 429 response shows the rate-limit message even when
            // its code matches one of these.
            error.code == "awaiting_approval" -> context.getString(R.string.login_error_awaiting_approval)
            error.code == "tenant_suspended" -> context.getString(R.string.login_error_suspended)
            else -> context.getString(R.string.login_error_invalid)
        }
        is PergolaError.Unreachable -> context.getString(R.string.login_error_network)
        else -> context.getString(R.string.error_sign_in_failed)
    }

    /** Starts OIDC sign-in with the issuer, client id and redirect URI from the settings; [onReady] gets the authorization intent. */
    fun beginOidcLogin(onReady: (Intent) -> Unit) {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // Only the current settings snapshot is taken via first(), so later changes to the
            // OIDC settings do not affect this attempt.
            val current = settings.settings.first()
            val auth = AuthConfig(
                current.oidcIssuer,
                current.oidcClientId,
                current.oidcRedirectUri,
            )
            when (val outcome = oidcAuth.buildAuthorizationIntent(auth)) {
                is DataResult.Success -> onReady(outcome.data)
                is DataResult.Failure -> _state.update {
                    it.copy(loading = false, error = context.getString(R.string.error_idp_unreachable))
                }
            }
        }
    }

    fun onAuthorizationResult(data: Intent?) {
        // A null result intent is treated as the user cancelling the authorization flow.
        if (data == null) {
            _state.update { it.copy(loading = false, error = context.getString(R.string.error_login_cancelled)) }
            return
        }
        viewModelScope.launch {
            when (val outcome = oidcAuth.handleAuthorizationResult(data)) {
                is DataResult.Success -> _state.update { it.copy(loading = false, signedIn = true) }
                is DataResult.Failure -> _state.update {
                    it.copy(loading = false, error = context.getString(R.string.error_sign_in_failed))
                }
            }
        }
    }
}
