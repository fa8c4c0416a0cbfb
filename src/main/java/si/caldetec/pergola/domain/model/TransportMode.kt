package si.caldetec.pergola.domain.model

/**
 * Which transport the app is currently routing commands/state over.
 */
enum class TransportMode {
    /** Cloud transport. */
    CLOUD,

    /** Direct local transport to the hub. */
    LOCAL,
}
