package si.caldetec.pergola.network.mapper

/** A LAN control request: the `action` plus an optional cover `position`. */
internal data class LanAction(val action: String, val position: Int? = null)
