package si.caldetec.pergola.domain.transport

/**
 * Resolves how to reach a single Device: directly over the LAN or through the cloud.
 */
interface TransportResolver {

    /**
     * Pick the best transport for [deviceId].
     */
    suspend fun resolve(deviceId: String): EntityTransport

    /**
     * The LAN transport for [deviceId] if it is currently reachable, else null. Never
     * the cloud.
     */
    suspend fun lan(deviceId: String): EntityTransport?

    /**
     * The locally-addressed transport for [deviceId], even if it is not reachable yet, else
     * null. Defaults to [lan]. Never returns the cloud.
     */
    suspend fun lanCandidate(deviceId: String): EntityTransport? = lan(deviceId)

    /** The cloud transport. */
    fun cloud(): EntityTransport
}
