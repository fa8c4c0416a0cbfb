package si.caldetec.pergola.navigation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import si.caldetec.pergola.domain.repository.AuthRepository
import si.caldetec.pergola.domain.repository.AuthState
import si.caldetec.pergola.domain.repository.LocalDeviceRepository
import si.caldetec.pergola.domain.repository.isStaff

/**
 * Decides the start destination. Both "no profile" and "staff profile" are
 * gated on "no paired devices" before landing on `welcome` or `sites`; any
 * paired device leads to `control`.
 */
@HiltViewModel
class AppRootViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val localDevices: LocalDeviceRepository,
) : ViewModel() {
    /**
     * Eagerly starts collecting when the view model is created, so the value is current before any
     * screen subscribes. It reads Unknown until the repository first emits.
     */
    val authState: StateFlow<AuthState> = authRepository.authState
        .stateIn(viewModelScope, SharingStarted.Eagerly, AuthState.Unknown)

    /**
     * Resolves the start destination. Bounded by [SAVED_READ_TIMEOUT_MS] so a
     * first-read stall can't pin the app in the splash forever: on timeout, we
     * treat it as "no saved devices" and fall back to staff → sites /
     * no profile → welcome / other users → control.
     */
    suspend fun homeRoute(): String {
        val profile = authRepository.currentProfile()
        // first() waits for the first emission. If none arrives within 1.5 s, the block yields
        // null, which counts as no saved devices.
        val hasSaved = withTimeoutOrNull(SAVED_READ_TIMEOUT_MS) {
            localDevices.devices.first().isNotEmpty()
        } ?: false
        val gatedOnDevices = profile == null || profile.role.isStaff()
        return when {
            // Users with a profile who are not staff always land on control, whatever the device
            // read returned.
            !gatedOnDevices -> Routes.CONTROL
            hasSaved -> Routes.CONTROL
            profile != null -> Routes.SITES
            else -> Routes.WELCOME
        }
    }

    private companion object {
        /** Upper bound for reading the saved devices before choosing a route. */
        const val SAVED_READ_TIMEOUT_MS = 1_500L
    }
}
