package si.caldetec.pergola.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import org.json.JSONObject
import si.caldetec.pergola.domain.repository.UserProfile
import si.caldetec.pergola.domain.repository.UserRole
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError

/**
 * OIDC sign-in via AppAuth (discovery → authorization request → code exchange) plus silent
 * token refresh, with the [AuthState] persisted by [TokenStore].
 */
@Singleton
class OidcAuthManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tokenStore: TokenStore,
) {

    /**
     * The service is created on first use, not when the manager is constructed.
     */
    private val authService: AuthorizationService by lazy { AuthorizationService(context) }

    /**
     * The persisted session is read once at construction, so a stored sign-in is visible before
     * any network call.
     */
    private val _authState = MutableStateFlow(tokenStore.read())
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    val isAuthorized: Boolean get() = _authState.value.isAuthorized

    /**
     * Generation counter for the current session. Bumped on [signOut]. Every async path captures
     * the generation before dispatching its network call and only publishes the result if the
     * generation is unchanged — so a sign-out that lands mid-flight can't be silently undone by
     * a slow refresh / code-exchange callback.
     */
    @Volatile private var sessionGeneration: Int = 0

    /**
     * Publish [state] to the store + [_authState], but only if [generation] matches the current
     * session generation (i.e. no sign-out happened while the call was in flight).
     *
     * AppAuth mutates the cached [AuthState] object in place, so publishing that same reference
     * would leave the StateFlow value unchanged and observers would not be notified. We serialize
     * to JSON and re-parse here to create a new instance on every publish. A parse failure falls
     * back to the original reference rather than dropping the update.
     */
    private fun publishSession(state: AuthState, generation: Int) {
        if (generation != sessionGeneration) return // signed out mid-flight: don't resurrect
        tokenStore.write(state)
        val published = runCatching {
            AuthState.jsonDeserialize(state.jsonSerializeString())
        }.getOrDefault(state)
        _authState.value = published
    }

    private suspend fun fetchServiceConfig(issuer: String): AuthorizationServiceConfiguration =
        suspendCancellableCoroutine { cont ->
            AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(issuer)) { config, ex ->
                when {
                    config != null -> cont.resume(config)
                    // Discovery failed: cancel with the library's exception, or a generic one when
                    // none was supplied.
                    else -> cont.cancel(ex ?: RuntimeException("discovery failed"))
                }
            }
        }

    /**
     * Resolve the IdP endpoints (discovery), build the auth request and return its launch
     * [Intent]; the result is fed back through [handleAuthorizationResult]. Any failure maps to
     * [PergolaError.Unreachable].
     */
    suspend fun buildAuthorizationIntent(config: AuthConfig): DataResult<Intent> = try {
        // A discovery failure cancels the continuation, and the resulting exception is an
        // Exception, so the catch below reports it as Unreachable.
        val serviceConfig = fetchServiceConfig(config.issuer)
        val authRequest = AuthorizationRequest.Builder(
            serviceConfig,
            config.clientId,
            ResponseTypeValues.CODE,
            Uri.parse(config.redirectUri),
        ).setScopes(config.scopes).build()
        DataResult.Success(authService.getAuthorizationRequestIntent(authRequest))
    } catch (e: Exception) {
        DataResult.Failure(PergolaError.Unreachable(e))
    }

    /** Parse the Authorization UI result, store it, and exchange the code for tokens → [UserProfile]. */
    suspend fun handleAuthorizationResult(data: Intent): DataResult<UserProfile> {
        val response = AuthorizationResponse.fromIntent(data)
        val exception = AuthorizationException.fromIntent(data)
        // A missing response is reported as Unauthorized without inspecting the exception.
        if (response == null) {
            return DataResult.Failure(PergolaError.Unauthorized)
        }
        // The current state object is updated in place; observers see nothing until publishSession
        // emits a copy.
        val state = _authState.value
        state.update(response, exception)
        return exchangeToken(response, state)
    }

    private suspend fun exchangeToken(
        response: AuthorizationResponse,
        state: AuthState,
    ): DataResult<UserProfile> = suspendCancellableCoroutine { cont ->
        val generation = sessionGeneration // sign-out mid-exchange must not resurrect a session
        authService.performTokenRequest(response.createTokenExchangeRequest()) { tokenResp, ex ->
            state.update(tokenResp, ex)
            // Publish a fresh instance unconditionally — unless signed out mid-flight.
            publishSession(state, generation)
            // The generation is checked again here because publishSession returns silently on a
            // mismatch, and a stale exchange must not report success.
            if (tokenResp != null && generation == sessionGeneration) {
                cont.resume(DataResult.Success(profileFromState(state)))
            } else {
                // No tokens, the exchange failed, or a sign-out raced ahead of this callback —
                // either way treat the session as unauthorized.
                cont.resume(DataResult.Failure(PergolaError.Unauthorized))
            }
        }
    }

    /** Returns a fresh access token (silently refreshing if near expiry), or null if not refreshable. */
    suspend fun freshAccessToken(): String? = suspendCancellableCoroutine { cont ->
        val generation = sessionGeneration
        val state = _authState.value
        // An unauthorized session returns null at once, without a network call.
        if (!state.isAuthorized) {
            cont.resume(null)
            return@suspendCancellableCoroutine
        }
        // AppAuth mutates [state] in place; publishSession re-publishes a fresh (JSON round-trip)
        // instance so the StateFlow observers see the change.
        state.performActionWithFreshTokens(authService, object : AuthState.AuthStateAction {
            override fun execute(accessToken: String?, idToken: String?, ex: AuthorizationException?) {
                // On error nothing is published, so observers keep the previous state.
                if (ex != null) {
                    cont.resume(null)
                } else {
                    publishSession(state, generation)
                    cont.resume(accessToken)
                }
            }
        })
    }

    /**
     * Force a refresh of the access token from the refresh endpoint, then return the token from
     * the refreshed session. This differs from [freshAccessToken], which only refreshes when
     * AppAuth considers the current access token stale.
     */
    suspend fun forceRefreshAccessToken(): String? = suspendCancellableCoroutine { cont ->
        val generation = sessionGeneration
        val state = _authState.value
        // An unauthorized session returns null at once, without a network call.
        if (!state.isAuthorized) {
            cont.resume(null)
            return@suspendCancellableCoroutine
        }
        // Setting this flag makes the next call hit the refresh endpoint even when the current
        // access token has not expired.
        state.setNeedsTokenRefresh(true)
        state.performActionWithFreshTokens(authService, object : AuthState.AuthStateAction {
            override fun execute(accessToken: String?, idToken: String?, ex: AuthorizationException?) {
                if (ex != null) {
                    cont.resume(null)
                } else {
                    publishSession(state, generation)
                    cont.resume(accessToken)
                }
            }
        })
    }

    /** Success when a usable access token can be obtained (refreshing if needed), else Unauthorized. */
    suspend fun refresh(): DataResult<Unit> =
        if (freshAccessToken() != null) DataResult.Success(Unit)
        else DataResult.Failure(PergolaError.Unauthorized)

    fun signOut() {
        // The generation is bumped before the state is cleared, so any refresh or exchange
        // callback still in flight sees a mismatch and publishes nothing.
        sessionGeneration++ // invalidate any in-flight refresh/exchange so it can't re-publish
        _authState.value = AuthState()
        tokenStore.clear()
    }

    /**
     * Decode the current session's claims for the profile screen. Returns null when there is no
     * authorized session. Downloads no JWKS; just base64-url-decodes the ID-token (or
     * access-token) payload segment.
     */
    fun currentProfile(): UserProfile? =
        _authState.value.takeIf { it.isAuthorized }?.let(::profileFromState)

    internal fun profileFromState(state: AuthState): UserProfile {
        // The ID token is preferred; the access token is decoded only when there is no ID token.
        val claims = decodeJwtClaims(state.idToken ?: state.accessToken)
        // optString coerces non-string claims instead of throwing, so an unexpected claim shape
        // in the token payload can't abort the decode.
        val sub = claims?.optString("sub").orEmpty()
        // optString returns "" for a missing key, so email is null only when no claims could be
        // decoded at all.
        val email = claims?.optString("email")
        // Use the dedicated `role` claim, falling back to the first entry of `roles`; either is
        // matched lowercased, and an unknown or absent role maps to UNKNOWN.
        val role = (claims?.optString("role")?.takeIf { it.isNotEmpty() }
            ?: claims.firstRole())?.lowercase(Locale.ROOT)?.let {
            when (it) {
                "owner" -> UserRole.OWNER
                "member" -> UserRole.MEMBER
                "installer" -> UserRole.INSTALLER
                else -> UserRole.UNKNOWN
            }
        } ?: UserRole.UNKNOWN
        return UserProfile(userId = sub, email = email, role = role)
    }

    /** The first entry of the `roles` claim, or null if absent, not an array, or empty. */
    private fun JSONObject?.firstRole(): String? =
        this?.optJSONArray("roles")?.let { roles -> if (roles.length() > 0) roles.optString(0) else null }

    private fun decodeJwtClaims(jwt: String?): JSONObject? = runCatching {
        // The payload is the second dot-separated segment; a token with fewer than two segments
        // gives null.
        val payload = jwt?.split(".")?.getOrNull(1) ?: return null
        // The segment is decoded as URL-safe base64 without padding, e.g. "eyJzdWIiOiJhIn0"
        // becomes {"sub":"a"}.
        val json = String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
        // Malformed base64 or JSON throws here, and runCatching turns that into null.
        JSONObject(json)
    }.getOrNull()
}
