package si.caldetec.pergola.network.dto

import kotlinx.serialization.Serializable

/** The signed-in account; no field of it is read. */
@Serializable
class MeDto
