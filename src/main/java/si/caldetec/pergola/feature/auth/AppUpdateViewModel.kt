package si.caldetec.pergola.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import si.caldetec.pergola.domain.repository.AppUpdate
import si.caldetec.pergola.domain.repository.AppUpdateRepository
import si.caldetec.pergola.domain.repository.AuthRepository
import si.caldetec.pergola.domain.repository.SignedOutInfo

/**
 * Feeds the welcome screen: the available app update, checked once when the view model is created,
 * and who last signed in and whether that session ended.
 */
@HiltViewModel
class AppUpdateViewModel @Inject constructor(
    private val appUpdates: AppUpdateRepository,
    authRepository: AuthRepository,
) : ViewModel() {

    private val _update = MutableStateFlow<AppUpdate?>(null)
    /** Null while unchecked and when there is no update to offer. */
    val update: StateFlow<AppUpdate?> = _update.asStateFlow()

    /** Until the first value arrives it reads as nobody signed in before and no ended session. */
    val signedOutInfo: StateFlow<SignedOutInfo> = authRepository.signedOutInfo
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SignedOutInfo())

    init {
        viewModelScope.launch { _update.value = appUpdates.check() }
    }
}
