/*
 * Wraps the injected SiteRepository so callers get both a continuous Site list and an on-demand
 * refresh.
 */
package si.caldetec.pergola.domain.usecase

import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import si.caldetec.pergola.domain.model.Site
import si.caldetec.pergola.domain.repository.SiteRepository
import si.caldetec.pergola.domain.util.DataResult

/** Streams synced Sites and refreshes them from the repository. */
class GetSitesUseCase
@Inject
constructor(
    private val sites: SiteRepository,
) {
    fun stream(): Flow<List<Site>> = sites.observeSites()

    // Suspends until the repository's refresh finishes and returns its DataResult unchanged.
    suspend fun refresh(): DataResult<List<Site>> = sites.refreshSites()
}
