/*
 * Watches one site's stream status and, on each move into CONNECTED, refreshes the site's entities
 * and re-polls pending commands.
 */
package si.caldetec.pergola.data.repository

import kotlinx.coroutines.flow.FlowCollector

import si.caldetec.pergola.domain.model.StreamStatus

internal class StreamStatusCollector(
    private val repository: EntityRepositoryImpl,
    private val siteId: String
) : FlowCollector<StreamStatus> {
    private var wasConnected = false

    override suspend fun emit(status: StreamStatus) {
        val connected = status == StreamStatus.CONNECTED
        // Refresh and re-poll only on the transition into the connected state.
        if (connected && !wasConnected) {
            repository.refreshEntities(siteId)
            repository.repollPending()
        }
        // Any status other than CONNECTED resets the flag, so the next CONNECTED triggers another
        // refresh.
        wasConnected = connected
    }
}
