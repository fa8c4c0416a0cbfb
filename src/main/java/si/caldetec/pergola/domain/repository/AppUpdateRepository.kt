package si.caldetec.pergola.domain.repository

/**
 * Checks whether a newer app release exists; null when there is none to offer.
 */
interface AppUpdateRepository {
    /**
     * A mandatory release is flagged by AppUpdate.required, not by a separate result.
     */
    suspend fun check(): AppUpdate?
}
