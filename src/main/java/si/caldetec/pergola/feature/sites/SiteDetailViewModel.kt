/*
 * Builds the screen state for the one site whose id comes from saved state. It merges that site's
 * entities, its stream status, the settings and a local error flow into one StateFlow. Each merge
 * caches the named entities, so a background collector of command outcomes can name the device in
 * failed or uncertain messages. onCommand sends a command and sets an error when the send fails at
 * once. clearError resets the message.
 */
package si.caldetec.pergola.feature.sites

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.domain.model.Command
import si.caldetec.pergola.domain.model.CommandProgress
import si.caldetec.pergola.domain.repository.EntityRepository
import si.caldetec.pergola.domain.repository.SettingsRepository
import si.caldetec.pergola.domain.usecase.ObserveSiteEntitiesUseCase
import si.caldetec.pergola.domain.usecase.SendEntityCommandUseCase
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.util.DataResult

/**
 * Site detail: the live device list plus **device control**. Entities and the
 * stream status are resolved for the route-scoped site id; a user action sends a
 * [Command] via [SendEntityCommandUseCase].
 */
@HiltViewModel
class SiteDetailViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    savedStateHandle: SavedStateHandle,
    observeSiteEntities: ObserveSiteEntitiesUseCase,
    private val entityRepository: EntityRepository,
    settingsRepository: SettingsRepository,
    private val sendCommand: SendEntityCommandUseCase,
) : ViewModel() {

    /**
     * requireNotNull throws when the route has no "siteId", so the view model fails at creation
     * instead of observing an unknown site.
     */
    private val siteId: String = requireNotNull(savedStateHandle.get<String>("siteId")) {
        "siteId required"
    }

    /** A transient, dismissible message for the last command outcome that needs one. */
    private val commandError = MutableStateFlow<String?>(null)

    @Volatile
    private var knownEntities: List<Entity> = emptyList()

    /**
     * combine emits only after all four flows have emitted once; until then subscribers see
     * initialValue. WhileSubscribed keeps the upstream running for 5 s after the last subscriber
     * leaves, so short gaps do not restart it.
     */
    val uiState: StateFlow<SiteDetailUiState> = combine(
        observeSiteEntities(siteId),
        entityRepository.streamStatus(siteId),
        settingsRepository.settings,
        commandError,
    ) { entities, status, settings, error ->
        val resolved = entities.withFriendlyNames(context)
        // This cache only refreshes while uiState is collected, so it can lag behind the
        // repository.
        knownEntities = resolved
        SiteDetailUiState(
            entities = resolved,
            streamStatus = status,
            showTransportBadge = settings.showTransportBadge,
            commandError = error,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000L),
        initialValue = SiteDetailUiState(),
    )

    init {
        // Surface asynchronous command outcomes the user needs to see. ACCEPTED/APPLIED need no UI.
        viewModelScope.launch {
            entityRepository.commandOutcomes().collect { outcome ->
                val name = knownEntities.firstOrNull { it.eid == outcome.eid }?.name ?: return@collect
                when (outcome.progress) {
                    CommandProgress.FAILED ->
                        commandError.value =
                            context.getString(R.string.error_cmd_failed, name)
                    CommandProgress.UNCERTAIN ->
                        commandError.value =
                            context.getString(R.string.error_cmd_uncertain, name)
                    CommandProgress.ACCEPTED, CommandProgress.APPLIED -> Unit
                }
            }
        }
    }

    /** Sends [command] to [entity]. A failure surfaces an explicit inline error. */
    fun onCommand(entity: Entity, command: Command) {
        viewModelScope.launch {
            val progress = sendCommand(entity, command)
            // Only an immediate Failure is shown here; FAILED or UNCERTAIN results that arrive
            // later come through commandOutcomes instead.
            if (progress is DataResult.Failure) {
                // A single slot holds the message, so a newer error replaces the previous one.
                commandError.value =
                    context.getString(R.string.error_cmd_unreachable, entity.name)
            }
        }
    }

    /** Dismisses the transient command error. */
    fun clearError() {
        commandError.value = null
    }
}
