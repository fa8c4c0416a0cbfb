/*
 * Routes one site's cloud state events. Command results other than ACCEPTED resolve pending
 * commands in the repository, and every other event is folded into the site's cache through
 * StateReducer.
 */
package si.caldetec.pergola.data.repository

import kotlinx.coroutines.flow.FlowCollector

import si.caldetec.pergola.data.reducer.StateReducer
import si.caldetec.pergola.domain.model.CommandProgress
import si.caldetec.pergola.domain.model.StateEvent

internal class StateEventCollector(
    private val repository: EntityRepositoryImpl,
    private val siteId: String
) : FlowCollector<StateEvent> {
    override suspend fun emit(event: StateEvent) {
        if (event is StateEvent.CommandResult) {
            if (event.progress != CommandProgress.ACCEPTED) repository.resolvePending(event.cmdId, event.progress, event.detail)
        } else {
            val cache = repository.cacheForSite(siteId)
            // If another writer changed the cache between the read and compareAndSet, the event is
            // reduced again on the newer value.
            while (true) {
                val current = cache.value
                if (cache.compareAndSet(current, StateReducer.reduce(current, event))) break
            }
        }
    }
}
