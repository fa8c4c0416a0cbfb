package si.caldetec.pergola.domain.repository

import kotlinx.coroutines.flow.Flow

import si.caldetec.pergola.domain.util.DataResult

/**
 * Owns login/logout and the session for the cloud path.
 */
interface AuthRepository {
    /** Current session state. */
    val authState: Flow<AuthState>

    /** Why a session ended unexpectedly, if it did. */
    val signedOutInfo: Flow<SignedOutInfo>

    /** Profile of the signed-in session, if any. */
    fun currentProfile(): UserProfile?

    /** Re-validates the current session and refreshes it when needed. */
    suspend fun refresh(): DataResult<Unit>

    /** Ends the current session. */
    suspend fun signOut()
}

/** True for installers and owners. */
fun UserRole.isStaff(): Boolean = this == UserRole.INSTALLER || this == UserRole.OWNER
