package si.caldetec.pergola.network.dto

import kotlinx.serialization.Serializable

/** Empty serializable body. */
@Serializable
class EmptyBodyDto
