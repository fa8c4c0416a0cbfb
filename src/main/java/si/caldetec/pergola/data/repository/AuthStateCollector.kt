package si.caldetec.pergola.data.repository

import kotlinx.coroutines.flow.FlowCollector

import si.caldetec.pergola.domain.repository.AuthState

/**
 * Only SignedOut has an effect; every other auth state leaves the cache untouched.
 */
internal class AuthStateCollector(
    private val repository: EntityRepositoryImpl
) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        // Drop all cached session data once the user signs out.
        if (value is AuthState.SignedOut) {
            repository.clearSession()
        }
    }
}
