package si.caldetec.pergola.network.dto

import kotlinx.serialization.Serializable

/** Acknowledgement of a retire request; its body is ignored. */
@Serializable
class RetireAckDto
