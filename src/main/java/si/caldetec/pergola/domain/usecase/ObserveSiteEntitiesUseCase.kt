/*
 * Gives callers a per-Site stream of entities by delegating to the injected EntityRepository.
 */
package si.caldetec.pergola.domain.usecase

import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.repository.EntityRepository

/**
 * Streams the [Entity]s for a Site.
 */
class ObserveSiteEntitiesUseCase
@Inject
constructor(
    private val entities: EntityRepository,
) {
    // Callable as a function; the siteId passes straight through, unchecked.
    operator fun invoke(siteId: String): Flow<List<Entity>> = entities.observeSiteEntities(siteId)
}
