/*
 * Value pair of a base URL and whether a certificate is pinned.
 */
package si.caldetec.pergola.domain.model

data class LanEndpoint(val baseUrl: String, val hasPinnedCert: Boolean)
