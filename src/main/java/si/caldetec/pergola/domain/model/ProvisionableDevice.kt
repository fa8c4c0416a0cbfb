package si.caldetec.pergola.domain.model

/** A device that can be provisioned. */
data class ProvisionableDevice(val name: String, val address: String)
