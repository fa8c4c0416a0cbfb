package si.caldetec.pergola.domain.repository

/**
 * How far a cloud link attempt has progressed.
 */
enum class CloudLinkPhase {
    /**
     * Declared in order of progress, so reordering changes ordinal and compareTo.
     */
    CHECKING,

    REGISTERING,

    WRITING,

    WAITING,
}
