package si.caldetec.pergola.domain.transport

import kotlinx.coroutines.flow.Flow

interface LanConnectivity {
    /**
     * Each value is a whole list of controllers, not a single change.
     */
    val discovered: Flow<List<DiscoveredController>>
    fun start()
    fun stop()
    suspend fun addManual(host: String)
    /** Forget the controller — stop remembering it. */
    suspend fun forget(deviceId: String)
    /** Point an already-saved LAN controller at a new [host]. */
    suspend fun changeHost(deviceId: String, host: String)
}
