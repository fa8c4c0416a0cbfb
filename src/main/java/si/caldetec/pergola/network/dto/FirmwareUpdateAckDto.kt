package si.caldetec.pergola.network.dto

import kotlinx.serialization.Serializable

/** Acknowledgement of a firmware update request; its body is ignored. */
@Serializable
class FirmwareUpdateAckDto
