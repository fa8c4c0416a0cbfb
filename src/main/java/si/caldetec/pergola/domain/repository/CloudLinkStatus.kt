package si.caldetec.pergola.domain.repository

/**
 * Cloud-link state: the running [phase], if any, and the settled [result]
 * of the last check.
 */
data class CloudLinkStatus(
    val phase: CloudLinkPhase? = null,
    val result: CloudLinkResult? = null,
) {
    /**
     * Busy exactly while a phase is running; a settled result can still be present when phase is
     * null.
     */
    val busy: Boolean get() = phase != null
}
