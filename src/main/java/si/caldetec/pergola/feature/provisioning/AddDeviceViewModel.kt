/*
 * Runs a wizard for adding a device: the user picks or creates a site, enters or scans a claim
 * code, and then the device is claimed into that site. A single MutableStateFlow holds the UI
 * state. Part of it (page, site choice, new-site flag, new-site name, claim code) is copied into
 * SavedStateHandle so the wizard can be rebuilt after process death. Site loading, site creation
 * and claiming run on viewModelScope. Two jobs and the creatingSite flag keep loads, creates and
 * claims from overlapping. On start the site list is loaded, which can move a restored CODE page
 * back to SITE.
 */
package si.caldetec.pergola.feature.provisioning

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.TimeZone
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.domain.model.Site
import si.caldetec.pergola.domain.repository.ProvisioningRepository
import si.caldetec.pergola.domain.repository.SiteRepository
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError

@HiltViewModel
class AddDeviceViewModel @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val provisioning: ProvisioningRepository,
    private val siteRepository: SiteRepository,
    private val savedState: SavedStateHandle,
) : ViewModel() {

    /**
     * Rebuilds the state from saved values. Any saved page other than CODE, or no saved page,
     * resolves to SITE, so a restored wizard never opens on CLAIMING or DONE.
     */
    private val _state = MutableStateFlow(
        AddDeviceUiState(
            page = if (savedState.get<String>(KEY_PAGE) == WizardPage.CODE.name) {
                WizardPage.CODE
            } else {
                WizardPage.SITE
            },
            selectedSiteId = savedState[KEY_SITE],
            newSiteMode = savedState.get<Boolean>(KEY_NEW_SITE) ?: false,
            newSiteName = savedState[KEY_NEW_SITE_NAME] ?: "",
            claimCode = savedState[KEY_CODE] ?: "",
        ),
    )
    val state: StateFlow<AddDeviceUiState> = _state.asStateFlow()

    /**
     * Lets loadSites ignore overlapping calls.
     */
    private var sitesJob: Job? = null
    /**
     * Lets submit ignore taps while a claim is running.
     */
    private var claimJob: Job? = null
    /**
     * Set after a create failure where the server may have created the site anyway (network,
     * unknown or server error). The next attempt looks for that site before creating again.
     */
    private var createSiteUncertain = false

    init {
        loadSites()
    }

    fun loadSites() {
        // A call made while a load is still running is dropped, so repeated retry taps never start
        // parallel refreshes.
        if (sitesJob?.isActive == true) return
        _state.update { it.copy(sitesLoading = true, sitesError = null) }
        sitesJob = viewModelScope.launch {
            when (val result = siteRepository.refreshSites()) {
                is DataResult.Success -> _state.update { current ->
                    val sites = result.data
                    // A restored or earlier selection is kept only if the returned list still
                    // contains that id.
                    val selected = current.selectedSiteId?.takeIf { id -> sites.any { it.id == id } }
                    // Forces create mode when there are no sites, or when the user chose a new
                    // site and has no valid selection. For example, an empty list gives createOnly
                    // true, a null selection and newSiteMode true.
                    val createOnly = sites.isEmpty() || (current.newSiteMode && selected == null)
                    // Otherwise falls back to the first site. For example, a saved id "b" with
                    // sites [a, c] outside new-site mode selects "a".
                    val newSaved = if (createOnly) null else selected ?: sites.firstOrNull()?.id
                    // Persists the resolved choice so a later restore agrees with what is shown.
                    remember(newSaved, createOnly)
                    // A restored CODE page with no resolvable site goes back to SITE, because
                    // submit needs a selected site.
                    current.copy(
                        page = if (current.page == WizardPage.CODE && newSaved == null) WizardPage.SITE else current.page,
                        sitesLoading = false,
                        sites = sites,
                        selectedSiteId = newSaved,
                        newSiteMode = createOnly,
                    )
                }

                is DataResult.Failure -> _state.update {
                    // On failure the previous site list stays in place and only the error text is
                    // set. Unreachable gets the network message and every other error gets the
                    // generic one.
                    it.copy(
                        sitesLoading = false,
                        sitesError = when (result.error) {
                            is PergolaError.Unreachable -> context.getString(R.string.login_error_network)
                            else -> context.getString(R.string.sites_error_generic)
                        },
                    )
                }
            }
        }
    }

    fun selectSite(siteId: String) {
        // Selection is locked while a create request runs, so the chosen site cannot change
        // underneath it.
        if (_state.value.creatingSite) return
        remember(siteId, false)
        _state.update {
            it.copy(selectedSiteId = siteId, newSiteMode = false, error = null)
        }
    }

    fun chooseNewSite() {
        if (_state.value.creatingSite) return
        remember(null, true)
        _state.update { it.copy(selectedSiteId = null, newSiteMode = true, error = null) }
    }

    fun setNewSiteName(name: String) {
        // The name is capped at 80 characters but not trimmed here; trimming happens in
        // continueFromSite.
        val bounded = name.take(MAX_SITE_NAME)
        savedState[KEY_NEW_SITE_NAME] = bounded
        _state.update { it.copy(newSiteName = bounded, error = null) }
    }

    fun continueFromSite() {
        val current = _state.value
        // Ignored off the SITE page, while sites are loading, or while a create is in flight.
        if (current.page != WizardPage.SITE || current.sitesLoading || current.creatingSite) return
        if (!current.newSiteMode) {
            // When no selected site resolves, an error is shown instead of advancing.
            if (current.selectedSite == null) {
                _state.update {
                    it.copy(error = context.getString(R.string.claim_site_required))
                }
                return
            }
            goTo(WizardPage.CODE)
            return
        }

        val name = current.newSiteName.trim()
        if (name.isEmpty()) {
            _state.update { it.copy(error = context.getString(R.string.create_site_error_name)) }
            return
        }
        // creatingSite blocks site selection, repeated continues, and back navigation until the
        // request finishes.
        _state.update { it.copy(creatingSite = true, error = null) }
        viewModelScope.launch {
            // After an uncertain failure, the list is refreshed first. The first site whose name
            // matches case-insensitively is taken as the one the earlier attempt created, which
            // avoids a duplicate. If the refresh fails or nothing matches, a normal create
            // follows.
            if (createSiteUncertain) {
                val refreshed = siteRepository.refreshSites()
                if (refreshed is DataResult.Success) {
                    refreshed.data.firstOrNull { it.name.equals(name, ignoreCase = true) }?.let {
                        siteCreated(it)
                        return@launch
                    }
                }
            }
            // The device's default time zone id is sent along with the trimmed name.
            when (val result = siteRepository.createSite(name, TimeZone.getDefault().id)) {
                is DataResult.Success -> siteCreated(result.data)
                is DataResult.Failure -> {
                    val error = result.error
                    val unreachable = error is PergolaError.Unreachable
                    // The same flag drives the retryable hint shown to the user.
                    createSiteUncertain = unreachable ||
                        error is PergolaError.Unknown ||
                        error is PergolaError.Server
                    _state.update {
                        it.copy(
                            creatingSite = false,
                            retryable = createSiteUncertain,
                            error = when {
                                unreachable -> context.getString(R.string.login_error_network)
                                // && binds tighter than ||, so this reads as Unauthorized, or an
                                // Api error with code 403; both show the forbidden message.
                                error is PergolaError.Unauthorized ||
                                    error is PergolaError.Api && error.httpCode == 403 ->
                                    context.getString(R.string.create_site_error_forbidden)
                                else -> context.getString(R.string.create_site_error_failed)
                            },
                        )
                    }
                }
            }
        }
    }

    /**
     * Finishes a successful or reconciled create. It clears the uncertainty, persists the new site
     * and the CODE page, clears the saved name, and moves the UI to the code page.
     */
    private fun siteCreated(site: Site) {
        createSiteUncertain = false
        remember(site.id, false)
        savedState[KEY_NEW_SITE_NAME] = ""
        savedState[KEY_PAGE] = WizardPage.CODE.name
        _state.update { current ->
            val sites = current.sites.let { existing ->
                if (existing.any { it.id == site.id }) existing else existing + site
            }
            // The site is appended only if its id is not already listed, so the reconciliation
            // path cannot add a duplicate entry.
            current.copy(
                page = WizardPage.CODE,
                sites = sites,
                selectedSiteId = site.id,
                newSiteMode = false,
                newSiteName = "",
                creatingSite = false,
                error = null,
                retryable = false,
            )
        }
    }

    fun setClaimCode(code: String) {
        // Strips whitespace anywhere in the code, then caps it at 128 characters. For example, "
        // ab c.d " becomes "abc.d".
        val bounded = code.filterNot(Char::isWhitespace).take(MAX_CODE)
        savedState[KEY_CODE] = bounded
        _state.update { it.copy(claimCode = bounded, error = null, retryable = false) }
    }

    /**
     * Has no effect outside the CODE page. Opening the scanner clears the error; closing it leaves
     * the current error in place.
     */
    fun setScannerOpen(open: Boolean) = _state.update {
        if (it.page == WizardPage.CODE) it.copy(
            scannerOpen = open,
            error = if (open) null else it.error,
        ) else it
    }

    fun onQrScanned(raw: String) {
        val current = _state.value
        // Scan results that arrive after the scanner closed or the page changed are dropped.
        if (current.page != WizardPage.CODE || !current.scannerOpen) return
        val trimmed = raw.trim()
        // A code matching the bare pattern is used as is; anything else goes through parseQr. A
        // null result means the QR was not recognized. An empty string means a recognized QR that
        // carries no claim code.
        val recognized = if (BARE_CLAIM_CODE.matches(trimmed)) {
            trimmed
        } else {
            when (val r = provisioning.parseQr(trimmed)) {
                is DataResult.Success -> r.data.claimCode?.trim().orEmpty()
                is DataResult.Failure -> null
            }
        }
        when {
            // The scanner stays open so the user can scan again right away.
            recognized == null -> _state.update {
                it.copy(error = context.getString(R.string.error_qr_not_pergola))
            }

            recognized.isEmpty() -> _state.update {
                it.copy(
                    scannerOpen = false,
                    error = context.getString(R.string.claim_error_no_code_in_qr),
                )
            }

            else -> {
                savedState[KEY_CODE] = recognized
                _state.update {
                    it.copy(claimCode = recognized, scannerOpen = false, error = null, retryable = false)
                }
            }
        }
    }

    fun submit() {
        val current = _state.value
        if (current.page != WizardPage.CODE || claimJob?.isActive == true) return
        // With no resolvable site, submit returns the user to site selection instead of claiming.
        val site = current.selectedSite ?: run {
            goTo(WizardPage.SITE)
            return
        }
        val code = current.claimCode.trim()
        // The code must have the form deviceId.rest, split at the first dot, with both parts
        // non-empty. "abc.x.y" passes with deviceId "abc". ".x" fails, and so does "abc", because
        // a missing dot yields "".
        val deviceId = code.substringBefore('.', missingDelimiterValue = "")
        if (deviceId.isEmpty() || code.substringAfter('.', missingDelimiterValue = "").isEmpty()) {
            _state.update {
                it.copy(
                    error = context.getString(R.string.claim_error_format),
                    retryable = false,
                )
            }
            return
        }
        // While on CLAIMING, back() swallows the press, so the user cannot leave mid-request.
        _state.update {
            it.copy(
                page = WizardPage.CLAIMING,
                scannerOpen = false,
                error = null,
                retryable = false,
            )
        }
        claimJob = viewModelScope.launch {
            when (val result = provisioning.claim(site.id, code, null)) {
                is DataResult.Success -> claimed(result.data, site)
                is DataResult.Failure -> {
                    val error = result.error
                    // A 404 still counts as success when the derived device id
                    // is already present in the selected site.
                    val resolved = error is PergolaError.Api && error.httpCode == 404 &&
                        alreadyInSite(site.id, deviceId)
                    if (resolved) {
                        claimed(deviceId, site)
                        return@launch
                    }
                    // Network, server and unknown failures are marked retryable; 403, 404 and 429
                    // errors are not.
                    val unreachable = error is PergolaError.Unreachable
                    _state.update {
                        it.copy(
                            page = WizardPage.CODE,
                            error = when {
                                unreachable -> context.getString(R.string.claim_error_network)
                                error is PergolaError.Unauthorized -> context.getString(R.string.claim_error_forbidden)
                                error is PergolaError.Api && error.httpCode == 403 -> context.getString(R.string.claim_error_forbidden)
                                error is PergolaError.Api && error.httpCode == 404 -> context.getString(R.string.claim_error_invalid)
                                error is PergolaError.Api && error.httpCode == 429 -> context.getString(R.string.claim_error_rate_limited)
                                else -> context.getString(R.string.claim_error_generic)
                            },
                            retryable = unreachable || error is PergolaError.Server || error is PergolaError.Unknown,
                        )
                    }
                }
            }
        }
    }

    /**
     * Matches device ids case-insensitively. A failed detail load, or a null detail or device
     * list, yields false, so the 404 is then shown as an invalid code.
     */
    private suspend fun alreadyInSite(siteId: String, deviceId: String): Boolean =
        when (val detail = siteRepository.getSiteDetail(siteId)) {
            is DataResult.Success -> detail.data?.devices?.any { device ->
                device.deviceId.equals(deviceId, ignoreCase = true)
            } == true

            is DataResult.Failure -> false
        }

    /**
     * The saved code is cleared and the saved page reset to SITE, so a restore after completion
     * starts a fresh wizard while the live UI shows DONE.
     */
    private fun claimed(deviceId: String, site: Site) {
        savedState[KEY_CODE] = ""
        savedState[KEY_PAGE] = WizardPage.SITE.name
        _state.update {
            it.copy(
                page = WizardPage.DONE,
                claimCode = "",
                error = null,
                retryable = false,
                doneDeviceId = deviceId,
                doneSiteName = site.name,
            )
        }
    }

    /**
     * Returns true when the back press was handled or must be ignored. CLAIMING swallows it, and
     * DONE returns false. CODE closes an open scanner first, otherwise it returns to SITE. SITE
     * consumes the press only while a site is being created.
     */
    fun back(): Boolean = when (_state.value.page) {
        WizardPage.CLAIMING -> true
        WizardPage.DONE -> false
        WizardPage.CODE -> {
            if (_state.value.scannerOpen) setScannerOpen(false) else goTo(WizardPage.SITE)
            true
        }

        WizardPage.SITE -> _state.value.creatingSite
    }

    /**
     * Persists the page, closes the scanner, and clears any error and retry hint.
     */
    private fun goTo(page: WizardPage) {
        savedState[KEY_PAGE] = page.name
        _state.update { it.copy(page = page, scannerOpen = false, error = null, retryable = false) }
    }

    /**
     * Stores the site choice and new-site flag together so they are restored consistently.
     */
    private fun remember(siteId: String?, newSite: Boolean) {
        savedState[KEY_SITE] = siteId
        savedState[KEY_NEW_SITE] = newSite
    }

    private companion object {
        const val KEY_PAGE = "page"
        const val KEY_CODE = "claim_code"
        const val KEY_SITE = "site_id"
        const val KEY_NEW_SITE = "new_site"
        const val KEY_NEW_SITE_NAME = "new_site_name"
        const val MAX_CODE = 128
        const val MAX_SITE_NAME = 80
        /**
         * Matches hex groups of 8-4-4-4-12 joined by hyphens, then a dot, then one or more
         * letters, digits, underscores or hyphens, with nothing else around it.
         */
        val BARE_CLAIM_CODE = Regex(
            "^[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}" +
                "\\.[A-Za-z0-9_-]+$",
        )
    }
}
