package si.caldetec.pergola.auth

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

import si.caldetec.pergola.domain.repository.AuthRepository
import si.caldetec.pergola.domain.repository.AuthState
import si.caldetec.pergola.domain.repository.SignedOutInfo
import si.caldetec.pergola.domain.repository.TokenProvider
import si.caldetec.pergola.domain.repository.UserProfile
import si.caldetec.pergola.domain.util.DataResult

/**
 * Routes authentication to EITHER the custom Cloud auth provider ([CloudAuthManager]) or the legacy
 * OIDC manager ([OidcAuthManager]).
 *
 * The default is [CloudAuthManager]. [OidcAuthManager] is only exercised when [useOidc] is flipped
 * to true.
 */
@Singleton
class AuthRepositoryImpl @Inject constructor(
    private val oidc: OidcAuthManager,
    private val cloud: CloudAuthManager,
) : AuthRepository, TokenProvider {

    /** Provider-selection flag. Default `false` (Cloud auth); set `true` to route auth through [OidcAuthManager]. */
    private var useOidc: Boolean = false

    /**
     * The provider is chosen once, at construction. Changing useOidc later does not switch this
     * flow, while the methods below check the flag on every call.
     */
    override val authState: Flow<AuthState> = if (useOidc) {
        oidc.authState.map { state ->
            if (state.isAuthorized) {
                // Derive the profile on read; without one the user counts as signed out.
                oidc.currentProfile()?.let(AuthState::SignedIn) ?: AuthState.SignedOut
            } else {
                AuthState.SignedOut
            }
        }
    } else {
        cloud.authState
    }

    /**
     * Like authState, this is fixed to the provider selected at construction.
     */
    override val signedOutInfo: Flow<SignedOutInfo> = if (useOidc) {
        // OIDC mode has no remembered-account / session-ended hint store; nothing to surface here.
        flowOf(SignedOutInfo())
    } else {
        cloud.signedOutInfo
    }

    override fun currentProfile(): UserProfile? =
        if (useOidc) oidc.currentProfile() else cloud.currentProfile()

    override suspend fun refresh(): DataResult<Unit> =
        if (useOidc) oidc.refresh() else cloud.refresh()

    override suspend fun signOut() {
        if (useOidc) oidc.signOut() else cloud.signOut()
    }

    /**
     * In OIDC mode the manager hands out a token it considers fresh. Null means no token is
     * available.
     */
    override suspend fun accessToken(): String? =
        if (useOidc) oidc.freshAccessToken() else cloud.accessToken()

    /**
     * In OIDC mode this forces an access-token refresh rather than reading a stored refresh token.
     */
    override suspend fun refreshToken(): String? =
        if (useOidc) oidc.forceRefreshAccessToken() else cloud.refreshToken()
}
