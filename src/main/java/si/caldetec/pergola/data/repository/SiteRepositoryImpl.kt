/*
 * Holds an in-memory list of the signed-in user's sites, fills it from the cloud API and serves it
 * as a flow that refetches whenever a collector starts. Site detail combines the devices fetched
 * for one site with that site's cached entry. Creating a site refreshes the list so observers see
 * the new entry. The cache is emptied whenever auth state becomes signed-out.
 */
package si.caldetec.pergola.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import si.caldetec.pergola.domain.model.Site
import si.caldetec.pergola.domain.model.SiteDetail
import si.caldetec.pergola.domain.repository.AuthRepository
import si.caldetec.pergola.domain.repository.AuthState
import si.caldetec.pergola.domain.repository.SiteRepository
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.network.CloudApi
import si.caldetec.pergola.network.defaultJson
import si.caldetec.pergola.network.dto.CreateSiteRequestDto
import si.caldetec.pergola.network.mapper.toDomain
import si.caldetec.pergola.network.safeApiCall

@Singleton
class SiteRepositoryImpl @Inject constructor(
    private val cloudApi: CloudApi,
    authRepository: AuthRepository,
    appScope: CoroutineScope,
) : SiteRepository {

    /**
     * Starts empty and is replaced as a whole by each successful refreshSites; a failed refresh
     * leaves the previous list in place.
     */
    private val cache = MutableStateFlow<List<Site>>(emptyList())

    init {
        // Cached sites belong to the signed-in user; drop them on sign-out.
        appScope.launch {
            authRepository.authState.collect { state ->
                if (state is AuthState.SignedOut) cache.value = emptyList()
            }
        }
    }

    override fun observeSites(): Flow<List<Site>> =
        cache.onStart { refreshSites() }

    override suspend fun refreshSites(): DataResult<List<Site>> {
        val result = safeApiCall(defaultJson) { cloudApi.sites() }
        if (result is DataResult.Success) {
            val sites = result.data.map { it.toDomain() }
            cache.value = sites
            return DataResult.Success(sites)
        }
        return (result as DataResult.Failure)
    }

    override suspend fun getSiteDetail(siteId: String): DataResult<SiteDetail> {
        val devicesResult = safeApiCall(defaultJson) { cloudApi.devicesBySite(siteId) }
        if (devicesResult is DataResult.Success) {
            val devices = devicesResult.data.map { it.toDomain() }
            // When the site isn't cached yet, a placeholder built from the id alone is used, so
            // the detail still succeeds.
            val site = cache.value.firstOrNull { it.id == siteId }
                ?: Site(siteId, "")
            return DataResult.Success(
                SiteDetail(
                    site = site.copy(deviceCount = devices.size, online = devices.any { it.online }),
                    devices = devices,
                ),
            )
        }
        return (devicesResult as DataResult.Failure)
    }

    override suspend fun createSite(name: String, timezone: String): DataResult<Site> {
        val result = safeApiCall(defaultJson) { cloudApi.createSite(CreateSiteRequestDto(name, timezone)) }
        if (result is DataResult.Success) {
            val site = result.data.toDomain()
            // The refresh result is ignored, so the created site is returned even if reloading the
            // list fails.
            refreshSites()
            return DataResult.Success(site)
        }
        return (result as DataResult.Failure)
    }
}
