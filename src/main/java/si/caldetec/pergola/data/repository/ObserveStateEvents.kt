/*
 * Suspends while it feeds the site's cloud state events to a StateEventCollector.
 */
package si.caldetec.pergola.data.repository

internal suspend fun EntityRepositoryImpl.observeStateEvents(siteId: String) {
    resolver.cloud().observeState(siteId).collect(StateEventCollector(this, siteId))
}
