package si.caldetec.pergola.domain.repository

import si.caldetec.pergola.domain.model.CloudEndpoint
import si.caldetec.pergola.domain.model.OperatingMode

/**
 * User preferences. The cloud/issuer values are fixed constants rather than user settings.
 */
data class AppSettings(
    val defaultMode: OperatingMode = OperatingMode.CLOUD,
    val preferLocal: Boolean = true,
    val showTransportBadge: Boolean = true,
) {
    /**
     * These getters sit outside the constructor, so equals, copy and toString ignore them and
     * every instance returns the same values.
     */
    val cloudApiBaseUrl: String get() = System.getProperty(CLOUD_URL_PROPERTY) ?: CLOUD_API_BASE_URL
    val oidcIssuer: String get() = OIDC_ISSUER
    val oidcClientId: String get() = OIDC_CLIENT_ID
    val oidcRedirectUri: String get() = OIDC_REDIRECT_URI

    companion object {
        /** System property that points the cloud (REST and stream) at another base URL. */
        const val CLOUD_URL_PROPERTY = "pergola.cloud.url"
        private const val CLOUD_API_BASE_URL = CloudEndpoint.API_BASE_URL
        private const val OIDC_ISSUER = CloudEndpoint.OIDC_ISSUER
        private const val OIDC_CLIENT_ID = CloudEndpoint.OIDC_CLIENT_ID
        private const val OIDC_REDIRECT_URI = CloudEndpoint.OIDC_REDIRECT_URI
    }
}
