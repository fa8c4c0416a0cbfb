package si.caldetec.pergola.provisioning

import android.net.Uri
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import si.caldetec.pergola.domain.model.ProvSecurity
import si.caldetec.pergola.domain.model.ProvTransport
import si.caldetec.pergola.domain.model.QrPayload
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError

@Singleton
class QrPayloadParser @Inject constructor() {

    /**
     * With ignoreUnknownKeys, extra fields in a JSON code are skipped rather than failing the
     * decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun parse(raw: String): DataResult<QrPayload> {
        // Trimming first stops leading whitespace or a trailing newline from the scanner sending a
        // valid code to the else branch.
        val trimmed = raw.trim()
        return when {
            trimmed.startsWith("pergola://") -> parseUri(trimmed)
            trimmed.startsWith("{") -> parseJson(trimmed)
            else -> DataResult.Failure(PergolaError.Api(0, "bad_qr", "Unrecognized QR payload"))
        }
    }

    private fun parseUri(raw: String): DataResult<QrPayload> = runCatching {
        val uri = Uri.parse(raw)
        // runCatching is inline, so this return leaves parseUri directly and skips the fold,
        // keeping the specific "bad_qr" error.
        val id = uri.getQueryParameter("id")
            ?: return DataResult.Failure(PergolaError.Api(0, "bad_qr", "missing device id"))
        val pop = uri.getQueryParameter("pop")
            ?: return DataResult.Failure(PergolaError.Api(0, "bad_qr", "missing pop"))
        // Matching is case-insensitive. A missing or unknown t, e.g. t=ble or t=xyz, falls back to
        // BLE.
        val transport = when (uri.getQueryParameter("t")?.lowercase()) {
            "improv" -> ProvTransport.IMPROV_BLE
            "softap" -> ProvTransport.SOFTAP
            else -> ProvTransport.BLE
        }
        // Only the exact string "1" selects SECURITY_1; sec=0, sec=one or no sec all give
        // SECURITY_2.
        val security = if (uri.getQueryParameter("sec") == "1") ProvSecurity.SECURITY_1
        else ProvSecurity.SECURITY_2
        QrPayload(
            deviceId = id,
            pop = pop,
            claimCode = uri.getQueryParameter("claim"),
            provName = uri.getQueryParameter("name"),
            transport = transport,
            security = security,
        )
    }.fold(onSuccess = { DataResult.Success(it) }, onFailure = { DataResult.Failure(PergolaError.Unknown(it)) })

    private fun parseJson(raw: String): DataResult<QrPayload> = runCatching {
        val qr = json.decodeFromString<QrJson>(raw)
        // Transport and security are not passed here, so a JSON code cannot choose them the way t
        // and sec do in the URI form.
        QrPayload(deviceId = qr.deviceId, pop = qr.pop, claimCode = qr.claimCode, provName = qr.name)
    }.fold(onSuccess = { DataResult.Success(it) }, onFailure = { DataResult.Failure(PergolaError.Unknown(it)) })

    @Serializable
    private data class QrJson(
        @SerialName("device_id") val deviceId: String,
        val pop: String,
        @SerialName("claim_code") val claimCode: String? = null,
        val name: String? = null,
    )
}
