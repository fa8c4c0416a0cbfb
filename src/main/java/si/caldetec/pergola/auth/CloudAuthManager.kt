package si.caldetec.pergola.auth

import android.util.Base64
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import si.caldetec.pergola.domain.repository.AuthState
import si.caldetec.pergola.domain.repository.SignedOutInfo
import si.caldetec.pergola.domain.repository.UserProfile
import si.caldetec.pergola.domain.repository.UserRole
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError
import si.caldetec.pergola.network.AuthApi
import si.caldetec.pergola.network.defaultJson
import si.caldetec.pergola.network.safeApiCall
import si.caldetec.pergola.network.safeApiCallUnit
import si.caldetec.pergola.network.dto.EmailRequestDto
import si.caldetec.pergola.network.dto.GoogleAuthRequestDto
import si.caldetec.pergola.network.dto.LoginRequestDto
import si.caldetec.pergola.network.dto.RefreshRequestDto
import si.caldetec.pergola.network.dto.RegisterRequestDto
import si.caldetec.pergola.network.dto.TokenResponseDto

/**
 * Owns the control-plane session: password login, refresh-token rotation, and the derived
 * [AuthState] the UI observes. A failed token refresh never throws out of here, and a genuine
 * session refusal clears the stored tokens (forcing sign-in).
 *
 * `@Singleton`: [accessToken]'s rotation mutex only serializes refreshes if every caller shares
 * this one instance.
 */
@Singleton
class CloudAuthManager @Inject constructor(
    private val authApi: AuthApi,
    private val store: CloudTokenStore,
    private val hints: AccountHintStore,
) {
    /**
     * Shared by accessToken and refreshToken. Kotlin's Mutex is not reentrant, so refreshLocked
     * must never call either of them.
     */
    private val mutex = Mutex()

    /**
     * Built from the store synchronously at construction, before anything observes authState.
     */
    private val _authState = MutableStateFlow(initialState())
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /**
     * Observable account-memory fact for the sign-in screen: who last signed in and "session
     * ended" if a refresh was ever refused. Seeded from [AccountHintStore] so a refusal that
     * happened in a previous process is still visible the moment the app opens.
     */
    private val _signedOutInfo = MutableStateFlow(
        _authState.value.let { it as? AuthState.SignedIn }
            ?.profile?.email
            // A stored session for a different account than the hint, or a hint that still says
            // "session ended", re-points the hint at the stored session's account.
            ?.takeIf { it != hints.read().lastEmail || hints.read().sessionEnded }
            ?.let { email -> hints.signedIn(email) }
            ?: hints.read()
    )

    /** Who last signed in plus whether the session has ended. */
    val signedOutInfo: StateFlow<SignedOutInfo> = _signedOutInfo.asStateFlow()

    /**
     * Any missing piece yields SignedOut. Expiry is not checked, so a stored but expired token
     * still starts as SignedIn until the next accessToken call.
     */
    private fun initialState(): AuthState {
        val session = store.read() ?: return AuthState.SignedOut
        session.accessToken ?: return AuthState.SignedOut
        val profile = profileFrom(session.accessToken) ?: return AuthState.SignedOut
        return AuthState.SignedIn(profile)
    }

    /** Synchronously reads the persisted profile (does no network). */
    fun currentProfile(): UserProfile? {
        val session = store.read() ?: return null
        val access = session.accessToken ?: return null
        return profileFrom(access)
    }

    /** Logs in with email and password. Stores the tokens and updates [authState]. */
    suspend fun login(email: String, password: String): DataResult<UserProfile> {
        // The email is sent trimmed and lowercase.
        val normalized = email.trim().lowercase()
        return when (val result = safeApiCall(defaultJson) { authApi.login(LoginRequestDto(normalized, password)) }) {
            is DataResult.Failure -> result
            is DataResult.Success -> {
                persist(result.data)
                // If the token cannot be decoded, the fallback profile keeps the normalized email
                // so the hint can still record who signed in.
                val profile = profileFrom(result.data.accessToken) ?: UserProfile(
                    userId = "",
                    email = normalized,
                    role = UserRole.UNKNOWN,
                )
                _signedOutInfo.value = hints.signedIn(profile.email ?: normalized)
                _authState.value = AuthState.SignedIn(profile)
                DataResult.Success(profile)
            }
        }
    }

    /**
     * Returns a currently valid access token, refreshing it first if it is, or is about to be,
     * expired. Safe to call concurrently. A failed refresh does NOT clear the session (it may be a
     * transient network error); only [refreshLocked] deciding the server rejected the session
     * does that.
     */
    suspend fun accessToken(): String? = mutex.withLock {
        // With no stored session this returns null without a network call.
        val session = store.read() ?: return@withLock null
        val access = session.accessToken
        // A missing access token forces a refresh even when the stored expiry is still in the
        // future.
        if (access == null || isExpiringSoon(session.expiresAtEpochSec)) {
            refreshLocked(session.refreshToken)
        } else {
            access
        }
    }

    /**
     * Forces a refresh using the stored refresh token. Returns the new access token, or null on
     * failure (network error or rejected session). Safe to call concurrently — serialized via
     * [mutex].
     */
    suspend fun refreshToken(): String? = mutex.withLock { refreshLocked(store.read()?.refreshToken) }

    /** Explicitly refreshes, surfacing a [DataResult]. */
    suspend fun refresh(): DataResult<Unit> =
        accessToken()?.let { DataResult.Success(Unit) }
            ?: DataResult.Failure(PergolaError.Unauthorized)

    // ── Registration & account control ─────────────────────────────────────────────────────────

    // The email is normalized the same way as in login; a blank name is sent as null.
    suspend fun register(email: String, password: String, name: String?): DataResult<Unit> {
        val normalized = email.trim().lowercase()
        // A whitespace-only name such as "  " is sent as null.
        val trimmedName = name?.trim()?.takeIf { it.isNotBlank() }
        return safeApiCallUnit(defaultJson) {
            authApi.register(RegisterRequestDto(normalized, password, trimmedName))
        }
    }

    /** Requests a password-reset email for the given address. */
    suspend fun forgotPassword(email: String): DataResult<Unit> {
        val normalized = email.trim().lowercase()
        return safeApiCallUnit(defaultJson) { authApi.forgotPassword(EmailRequestDto(normalized)) }
    }

    suspend fun resendVerification(email: String): DataResult<Unit> {
        val normalized = email.trim().lowercase()
        return safeApiCallUnit(defaultJson) { authApi.resendVerification(EmailRequestDto(normalized)) }
    }

    /** Signs in with a Google ID token already obtained by the UI. */
    suspend fun googleSignin(idToken: String): DataResult<UserProfile> {
        return when (val result = safeApiCall(defaultJson) { authApi.google(GoogleAuthRequestDto(idToken)) }) {
            is DataResult.Failure -> result
            is DataResult.Success -> {
                persist(result.data)
                val profile = profileFrom(result.data.accessToken) ?: UserProfile(
                    userId = "", email = "", role = UserRole.UNKNOWN,
                )
                _signedOutInfo.value = hints.signedIn(profile.email)
                _authState.value = AuthState.SignedIn(profile)
                DataResult.Success(profile)
            }
        }
    }

    /**
     * Clears the session and any cached token, returning to the signed-out state. Taken under
     * [mutex], so a refresh in flight finishes first and can't bring the session back.
     */
    suspend fun signOut() = mutex.withLock {
        store.clear()
        // Unlike a refused refresh, an explicit sign-out clears the hint instead of marking the
        // session as ended.
        _signedOutInfo.value = hints.clear()
        _authState.value = AuthState.SignedOut
    }

    /** Caller must hold [mutex]. */
    private suspend fun refreshLocked(refreshToken: String?): String? {
        // Without a refresh token no request is made and the stored session is kept.
        if (refreshToken.isNullOrBlank()) return null
        val response = try {
            authApi.refresh(RefreshRequestDto(refreshToken))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null // transient / unknown — keep the session for now
        }
        val tokens = response.body()
        if (!response.isSuccessful) {
            // ONLY a genuine session refusal (see isSessionRefusal) clears the session; any other
            // failure keeps the stored tokens.
            val errorBody = runCatching { response.errorBody()?.string() }.getOrNull()
            // A clear here is only reached on a non-2xx response that isSessionRefusal accepts.
            if (isSessionRefusal(response.code(), errorBody)) {
                store.clear()
                // Record that the session ended before flipping state, so the login screen shows
                // "session ended" rather than a plain sign-out.
                _signedOutInfo.value = hints.sessionEnded()
                _authState.value = AuthState.SignedOut
            }
            return null
        }
        // A 2xx with no body or a blank access token returns null but leaves the stored session
        // untouched.
        if (tokens == null || tokens.accessToken.isBlank()) return null
        persist(tokens)
        // If the new token's payload cannot be decoded, the tokens are still persisted and
        // returned, but authState and the hint are left as they were.
        profileFrom(tokens.accessToken)?.let { profile ->
            // A successful refresh clears a stale "session ended" flag and re-points the hint at
            // the account this session belongs to.
            if (_signedOutInfo.value.sessionEnded ||
                _signedOutInfo.value.lastEmail != profile.email
            ) {
                _signedOutInfo.value = hints.signedIn(profile.email)
            }
            _authState.value = AuthState.SignedIn(profile)
        }
        return tokens.accessToken
    }

    /**
     * The expiry is stored as an absolute time: at now = 1000 with expiresIn = 900 it is 1900.
     */
    private suspend fun persist(tokens: TokenResponseDto) {
        withContext(Dispatchers.IO) {
            store.write(
                CloudSession(
                    accessToken = tokens.accessToken,
                    refreshToken = tokens.refreshToken,
                    expiresAtEpochSec = nowSec() + tokens.expiresIn,
                ),
            )
        }
    }

    /**
     * A non-positive expiry always counts as expiring. With SKEW_SEC = 60, a token expiring at
     * 1000 is refreshed from second 940 onwards.
     */
    private fun isExpiringSoon(expiresAtEpochSec: Long): Boolean =
        expiresAtEpochSec <= 0L || nowSec() >= expiresAtEpochSec - SKEW_SEC

    /**
     * Integer division truncates to whole seconds.
     */
    private fun nowSec(): Long = System.currentTimeMillis() / 1000

    // ── JWT payload decoding (display/authz only; the signature is not checked here) ─────────

    private fun profileFrom(accessJwt: String): UserProfile? {
        val claims = decodeJwtClaims(accessJwt) ?: return null
        val sub = claims.optString("sub")
        val email = claims.optString("email").takeIf { it.isNotBlank() }
        return UserProfile(userId = sub ?: "", email = email, role = rolesToRole(claims))
    }

    private fun rolesToRole(claims: JSONObject): UserRole {
        // The `roles` claim is a JSON array. Any tenant-admin role maps to INSTALLER, `operator`
        // to OWNER, and `viewer` or `customer` to MEMBER.
        val roles = mutableListOf<String>()
        // A missing or non-array roles claim leaves the list empty, which maps to UNKNOWN.
        claims.optJSONArray("roles")?.let { arr ->
            for (i in 0 until arr.length()) roles.add(arr.optString(i).lowercase())
        }
        return when {
            // Order sets precedence: an admin role wins over operator, and operator wins over
            // viewer or customer. Roles are lowercased first, so "Operator" matches too.
            roles.any { it in TENANT_ADMIN_ROLES } -> UserRole.INSTALLER
            "operator" in roles -> UserRole.OWNER
            roles.any { it == "viewer" || it == "customer" } -> UserRole.MEMBER
            else -> UserRole.UNKNOWN
        }
    }

    /**
     * Because runCatching is inline, the return below leaves this function directly, so a token
     * with no second dot-separated segment yields null. Bad Base64 or non-JSON payloads also end
     * as null through getOrNull.
     */
    private fun decodeJwtClaims(jwt: String): JSONObject? = runCatching {
        val part = jwt.split(".").getOrNull(1) ?: return null
        // JWT segments use the URL-safe alphabet with no '=' padding, hence these flags.
        val bytes = Base64.decode(part, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        JSONObject(String(bytes, Charsets.UTF_8))
    }.getOrNull()

    private companion object {
        const val SKEW_SEC = 60L
        // Roles that map to UserRole.INSTALLER.
        val TENANT_ADMIN_ROLES = setOf("superadmin", "support", "tenant_admin", "site_manager")
    }
}
