package si.caldetec.pergola.domain.model

/**
 * One endpoint reported by a pairing step: its index, cloud uid, RF id and
 * optional LED uid.
 */
data class AddedEndpoint(
    val index: Int,
    val uid: String,
    val rfId: String,
    val ledUid: String? = null,
)
