package si.caldetec.pergola.feature.sites

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.TimeZone
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.domain.repository.AuthRepository
import si.caldetec.pergola.domain.repository.CloudLinkRepository
import si.caldetec.pergola.domain.repository.CloudLinkResult
import si.caldetec.pergola.domain.repository.CloudLinkStatus
import si.caldetec.pergola.domain.repository.LocalDeviceRepository
import si.caldetec.pergola.domain.repository.SiteRepository
import si.caldetec.pergola.domain.repository.UserProfile
import si.caldetec.pergola.domain.repository.UserRole
import si.caldetec.pergola.domain.transport.LanConnectivity
import si.caldetec.pergola.domain.transport.isSavedController
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError

@HiltViewModel
class SitesListViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val siteRepository: SiteRepository,
    authRepository: AuthRepository,
    private val savedState: SavedStateHandle,
    private val lanConnectivity: LanConnectivity,
    private val localDevices: LocalDeviceRepository,
    private val cloudLink: CloudLinkRepository,
) : ViewModel() {

    /**
     * Read once at construction; later profile changes are not reflected here.
     */
    private val profile: UserProfile? = authRepository.currentProfile()
    private val _uiState: MutableStateFlow<SitesListUiState>
    val uiState: StateFlow<SitesListUiState>
    private var refreshJob: Job? = null

    // linkJob guards against double-tap.
    private var linkJob: Job? = null
    private var autoLinkTried = false

    init {
        // A missing profile or an unlisted role maps to CUSTOMER, the only audience that
        // auto-links.
        val initialAudience = when (profile?.role) {
            UserRole.OWNER -> SitesAudience.STAFF
            UserRole.INSTALLER -> SitesAudience.MANAGER
            else -> SitesAudience.CUSTOMER
        }
        // Restores an open create form and its typed name from SavedStateHandle after the process
        // is recreated.
        val initialCreate = if (savedState.get<Boolean>(KEY_CREATE_OPEN) == true) {
            CreateSiteUiState(name = savedState.get<String>(KEY_CREATE_NAME).orEmpty())
        } else {
            null
        }
        _uiState = MutableStateFlow(
            SitesListUiState(
                audience = initialAudience,
                email = profile?.email,
                createSite = initialCreate,
            ),
        )
        uiState = _uiState.asStateFlow()
    }

    fun refresh() {
        // Coalesce rapid re-triggers (tab re-entered while a pull-to-refresh is in
        // flight) to one load; align the guard with the visible `refreshing` flag.
        if (refreshJob?.isActive == true) return
        // The refreshing flag is set before launching, so the indicator shows at once and matches
        // the active-job guard.
        _uiState.update { it.copy(refreshing = true) }
        refreshJob = viewModelScope.launch {
            when (val result = siteRepository.refreshSites()) {
                is DataResult.Success -> {
                    _uiState.update {
                        it.copy(
                            sites = result.data,
                            loading = false,
                            refreshing = false,
                            loadError = null,
                        )
                    }
                    // Customer with no site yet: search the LAN automatically, once per
                    // view model, so a periodic refresh can't re-trigger the scan.
                    if (result.data.isEmpty() &&
                        _uiState.value.audience == SitesAudience.CUSTOMER &&
                        !autoLinkTried
                    ) {
                        // This is set before linking starts. The refresh that linkAll triggers
                        // afterwards can then never start a second automatic scan, even if the
                        // list is still empty.
                        autoLinkTried = true
                        linkController(auto = true)
                    }
                }
                is DataResult.Failure -> _uiState.update {
                    // Whether the list is empty decides inline error versus snackbar. Any
                    // previously loaded sites survive a failed refresh.
                    if (it.sites.isEmpty()) {
                        // First-ever load failed: inline message (the list is empty,
                        // so there's no content to snackbar over).
                        it.copy(
                            loading = false,
                            refreshing = false,
                            loadError = loadErrorText(result.error),
                        )
                    } else {
                        // Background/pull-to-refresh failure: keep the cached list and
                        // surface a non-destructive snackbar instead of wiping the screen.
                        it.copy(
                            loading = false,
                            refreshing = false,
                            message = context.getString(R.string.sites_refresh_failed),
                        )
                    }
                }
            }
        }
    }

    /**
     * Clears the one-shot message so it is not shown again after it has been displayed.
     */
    fun messageShown() = _uiState.update { it.copy(message = null) }

    /**
     * Find and link a controller over the LAN. Waits on the live
     * [LanConnectivity.discovered] flow for up to [SEARCH_MS] ([AUTO_SEARCH_MS] when
     * [auto]); on a hit it settles, then links the discovered controllers. With [auto],
     * only controllers that isSavedController matches are linked and a timeout stays silent.
     */
    fun linkController(auto: Boolean = false) {
        if (linkJob?.isActive == true) return
        linkJob = viewModelScope.launch {
            _uiState.update { it.copy(link = SitesLinkUiState(searching = true)) }
            lanConnectivity.start()
            // withTimeoutOrNull yields null on timeout. Otherwise it yields the first non-empty
            // controller list.
            val firstHit = withTimeoutOrNull(if (auto) AUTO_SEARCH_MS else SEARCH_MS) {
                lanConnectivity.discovered.first { it.isNotEmpty() }
            }
            if (firstHit == null) {
                // A manual search that times out shows the timeout card. An automatic one just
                // clears the searching state.
                _uiState.update { it.copy(link = SitesLinkUiState(noneFound = !auto)) }
                return@launch
            }
            // After the pause, discovered is read again instead of reusing firstHit. For example,
            // if one controller answered first and a second appeared within the 1.2 s, both are
            // linked.
            delay(SETTLE_MS)
            // Fresh locals, then dedupe discovered controllers by hardware key.
            val locals = localDevices.devices.first()
            val candidates = lanConnectivity.discovered.first()
                .distinctBy { it.hwKey ?: it.id }
                // Auto mode only links a controller isSavedController vouches for;
                // the manual flow links every discovered one.
                .filter { !auto || isSavedController(locals, it) }
            // Reached only when auto filtering removed every controller, because firstHit was
            // non-empty. The card returns to idle with no message.
            if (candidates.isEmpty()) {
                _uiState.update { it.copy(link = SitesLinkUiState()) }
                return@launch
            }
            // Link each controller in turn, surfacing live progress, then report a
            // single best-of outcome.
            linkAll(candidates.map { it.id }, takeOver = false, silentNoDevice = auto)
        }
    }

    fun confirmTakeOver() {
        // Runs only while a take-over prompt is showing. It shares linkJob with linkController, so
        // the two flows never overlap.
        val deviceId = _uiState.value.link.takeOverDeviceId ?: return
        if (linkJob?.isActive == true) return
        linkJob = viewModelScope.launch {
            _uiState.update { it.copy(link = SitesLinkUiState()) }
            linkAll(listOf(deviceId), takeOver = true, silentNoDevice = false)
        }
    }

    fun dismissTakeOver() =
        _uiState.update { it.copy(link = it.link.copy(takeOverDeviceId = null)) }

    /**
     * Link each of [deviceIds] sequentially, streaming the live [CloudLinkStatus] of
     * the one in flight into the UI, then settle the overall card + message from the
     * best outcome. Auto mode ([silentNoDevice]) offers no take-over prompt and stays
     * idle when nothing was linked.
     */
    private suspend fun linkAll(
        deviceIds: List<String>,
        takeOver: Boolean,
        silentNoDevice: Boolean,
    ) {
        val fallbackName = context.getString(R.string.controller_fallback_name)
        val outcomes = ArrayList<Pair<String, CloudLinkResult>>()
        for (deviceId in deviceIds) {
            // The observer starts before the link call, so progress from the first status change
            // is caught. It is cancelled right after, so a later device's loop never shows stale
            // progress for this one. Only busy entries for this device are shown.
            val observer = viewModelScope.launch {
                cloudLink.status.collect { all ->
                    all[deviceId]?.takeIf { it.busy }?.let { progress ->
                        _uiState.update {
                            it.copy(link = SitesLinkUiState(status = progress))
                        }
                    }
                }
            }
            outcomes += deviceId to cloudLink.link(deviceId, fallbackName, takeOver)
            observer.cancel()
        }
        // minByOrNull keeps the first entry of the lowest rank, so on a tie the earlier device in
        // the list supplies the card. With no outcomes, nothing is updated.
        val (bestId, best) = outcomes.minByOrNull { rank(it.second) } ?: return
        val linkedAny = outcomes.any {
            it.second is CloudLinkResult.Linked || it.second is CloudLinkResult.Pending
        }
        // Replace the in-flight progress with the outcome card (or a take-over prompt /
        // idle state).
        _uiState.update { current ->
            val card = when {
                // A clean link returns the card to idle; the message and the following refresh
                // show the result.
                best is CloudLinkResult.Linked -> SitesLinkUiState()
                best is CloudLinkResult.LinkedElsewhere && !silentNoDevice ->
                    SitesLinkUiState(takeOverDeviceId = bestId)
                // In auto mode a LinkedElsewhere best skips the prompt branch and lands here. So
                // the automatic flow never offers a take-over and stays idle unless something
                // linked.
                silentNoDevice && !linkedAny -> SitesLinkUiState()
                else -> SitesLinkUiState(status = CloudLinkStatus(result = best))
            }
            current.copy(
                link = card,
                // Clean link: the refresh below shows the new site. Pending gets a message.
                message = when (best) {
                    is CloudLinkResult.Linked -> context.getString(R.string.link_linked)
                    is CloudLinkResult.Pending ->
                        context.getString(
                            if (best.firmwareTooOld) R.string.link_pending_old_fw else R.string.link_pending,
                        )
                    else -> current.message
                },
            )
        }
        // refresh() returns at once while a refresh job is still active. A link that ends during
        // an in-flight refresh relies on that refresh's result.
        if (linkedAny) refresh()
    }

    /** Ranks outcomes across a multi-controller link; lowest wins the overall card. */
    private fun rank(result: CloudLinkResult): Int = when (result) {
        is CloudLinkResult.Linked -> 0
        is CloudLinkResult.Pending -> 1
        // Lower ranks are better outcomes.
        CloudLinkResult.LinkedElsewhere -> 2
        CloudLinkResult.Refused, CloudLinkResult.TooManyAttempts, CloudLinkResult.NotAllowed -> 3
        CloudLinkResult.CloudUnreachable, CloudLinkResult.NotSignedIn -> 4
        CloudLinkResult.Failed, CloudLinkResult.Unsupported -> 5
        CloudLinkResult.ControllerUnreachable -> 6
    }
    fun openCreateSite() {
        // Re-opening an already open form is ignored, so a name in progress is not reset.
        if (_uiState.value.createSite != null) return
        savedState.set(KEY_CREATE_OPEN, true)
        savedState.set(KEY_CREATE_NAME, "")
        _uiState.update { it.copy(createSite = CreateSiteUiState()) }
    }

    fun setNewSiteName(name: String) {
        // For example, a 100-character paste is kept as its first 80 characters. The capped value
        // is saved so a restored form matches what was shown.
        val capped = name.take(MAX_SITE_NAME)
        savedState.set(KEY_CREATE_NAME, capped)
        _uiState.update {
            it.copy(createSite = it.createSite?.copy(name = capped, error = null))
        }
    }

    fun dismissCreateSite() {
        // Dismissal is blocked while a create request runs, so the request's result always finds
        // the form it updates.
        if (_uiState.value.createSite?.busy == true) return
        savedState.set(KEY_CREATE_OPEN, false)
        savedState.set(KEY_CREATE_NAME, "")
        _uiState.update { it.copy(createSite = null) }
    }

    fun submitCreateSite() {
        val form = _uiState.value.createSite ?: return
        if (form.busy) return
        // Whitespace-only names are rejected. The trimmed name is sent, but the form keeps the
        // typed text.
        val trimmed = form.name.trim()
        if (trimmed.isEmpty()) {
            _uiState.update {
                it.copy(
                    createSite = form.copy(
                        error = context.getString(R.string.create_site_error_name),
                    ),
                )
            }
            return
        }
        // busy is set synchronously before launching, so a second submit is rejected by the busy
        // check above.
        _uiState.update { it.copy(createSite = form.copy(busy = true, error = null)) }
        viewModelScope.launch {
            val timezone = TimeZone.getDefault().id
            when (val result = siteRepository.createSite(trimmed, timezone)) {
                is DataResult.Success -> {
                    savedState.set(KEY_CREATE_OPEN, false)
                    savedState.set(KEY_CREATE_NAME, "")
                    _uiState.update {
                        it.copy(
                            createSite = null,
                            sites = if (it.sites.any { s -> s.id == result.data.id }) {
                                it.sites
                            } else {
                                it.sites + result.data
                            },
                            loadError = null,
                            message = context.getString(
                                R.string.create_site_created,
                                result.data.name,
                            ),
                        )
                    }
                    refresh()
                }
                is DataResult.Failure -> _uiState.update {
                    it.copy(
                        createSite = it.createSite?.copy(
                            busy = false,
                            error = createErrorText(result.error),
                        ),
                    )
                }
            }
        }
    }

    private fun loadErrorText(error: PergolaError): String = when (error) {
        is PergolaError.Unreachable -> context.getString(R.string.login_error_network)
        else -> context.getString(R.string.sites_error_generic)
    }

    /**
     * Unauthorized and an Api error with HTTP 403 both show the forbidden text. Other Api codes
     * get the generic failure.
     */
    private fun createErrorText(error: PergolaError): String = when (error) {
        is PergolaError.Unreachable -> context.getString(R.string.login_error_network)
        is PergolaError.Unauthorized,
        is PergolaError.Api -> if (error is PergolaError.Api && error.httpCode == 403) {
            context.getString(R.string.create_site_error_forbidden)
        } else if (error is PergolaError.Unauthorized) {
            context.getString(R.string.create_site_error_forbidden)
        } else {
            context.getString(R.string.create_site_error_failed)
        }
        else -> context.getString(R.string.create_site_error_failed)
    }

    private companion object {
        const val KEY_CREATE_OPEN = "create_site_open"
        const val KEY_CREATE_NAME = "create_site_name"
        // Longest name a new site may be given.
        const val MAX_SITE_NAME = 80
        // How long the manual link flow listens on the LAN for a controller.
        const val SEARCH_MS = 8_000L
        // Shorter scan for the automatic link attempt.
        const val AUTO_SEARCH_MS = 5_000L
        // Pause after the first hit so further controllers can show up.
        const val SETTLE_MS = 1_200L
    }
}
