package si.caldetec.pergola.domain.repository

import kotlinx.coroutines.flow.Flow
import si.caldetec.pergola.domain.model.Site
import si.caldetec.pergola.domain.model.SiteDetail
import si.caldetec.pergola.domain.util.DataResult

/** Sites of the signed-in account. */
interface SiteRepository {
    /** Fetch the sites and replace the cached list. */
    suspend fun refreshSites(): DataResult<List<Site>>

    /** Locally-cached sites; emits updates as they change. */
    fun observeSites(): Flow<List<Site>>

    /** One site with its full nested contents. */
    suspend fun getSiteDetail(siteId: String): DataResult<SiteDetail>

    /** Create a site; returns the created site. */
    suspend fun createSite(
        name: String,
        timezone: String,
    ): DataResult<Site>
}
