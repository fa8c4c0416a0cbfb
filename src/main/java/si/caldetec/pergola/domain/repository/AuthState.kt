/*
 * Authentication is one of three states; only SignedIn carries a UserProfile.
 */
package si.caldetec.pergola.domain.repository

/**
 * App-level authentication state.
 */
sealed interface AuthState {
    data object Unknown : AuthState
    data object SignedOut : AuthState
    data class SignedIn(val profile: UserProfile) : AuthState
}
