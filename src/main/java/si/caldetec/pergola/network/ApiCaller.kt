/*
 * Wraps Retrofit calls into DataResult values, turning non-2xx responses and thrown exceptions
 * into PergolaError cases. safeApiCall returns the decoded body, while safeApiCallUnit never reads
 * it. Both send non-2xx responses to toError, which parses the error body with the given Json
 * (defaultJson unless another is passed) and picks an error from the status code and the parsed
 * fields.
 */
package si.caldetec.pergola.network

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import retrofit2.Response
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError
import si.caldetec.pergola.network.dto.ApiErrorDto

/** Shared tolerant JSON config: ignore unknown fields, never send explicit nulls. */
val defaultJson: Json = Json {
    ignoreUnknownKeys = true
    // Nulls or unknown enum values for non-nullable fields that have defaults are replaced by
    // those defaults instead of failing the decode.
    coerceInputValues = true
    explicitNulls = false
}

/**
 * Runs a Retrofit call and centralizes error mapping in one place. Transport
 * failures ([IOException]) and other exceptions are converted to the typed
 * [PergolaError] taxonomy here. Cancellation is rethrown so coroutine cleanup
 * works.
 */
suspend fun <T> safeApiCall(
    json: Json = defaultJson,
    block: suspend () -> Response<T>,
): DataResult<T> {
    return try {
        val response = block()
        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx with no body, such as a 204, is reported as a Server failure, not a Success.
            if (body == null) {
                DataResult.Failure(PergolaError.Server("empty response body"))
            } else {
                DataResult.Success(body)
            }
        } else {
            DataResult.Failure(toError(response, json))
        }
    } catch (e: CancellationException) {
        // This catch must stay before the Exception catch, or coroutine cancellation would be
        // swallowed as Unknown.
        throw e
    } catch (e: IOException) {
        DataResult.Failure(PergolaError.Unreachable(e))
    } catch (e: Exception) {
        DataResult.Failure(PergolaError.Unknown(e))
    }
}

/** Variant for endpoints with no meaningful response body. */
suspend fun safeApiCallUnit(
    json: Json = defaultJson,
    block: suspend () -> Response<*>,
): DataResult<Unit> {
    return try {
        val response = block()
        if (response.isSuccessful) {
            // Any 2xx counts as Success here, whether or not it has a body.
            DataResult.Success(Unit)
        } else {
            DataResult.Failure(toError(response, json))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: IOException) {
        DataResult.Failure(PergolaError.Unreachable(e))
    } catch (e: Exception) {
        DataResult.Failure(PergolaError.Unknown(e))
    }
}

private fun toError(response: Response<*>, json: Json): PergolaError {
    // A missing body or a decode failure leaves errorDto null, so only the status code decides the
    // branch.
    val errorDto: ApiErrorDto? = runCatching {
        response.errorBody()?.string()?.let { json.decodeFromString<ApiErrorDto>(it) }
    }.getOrNull()

    val detail = errorDto?.detail ?: errorDto?.message
    // Branch order matters: a 403 with an error field becomes Api with that code, a 403 without
    // one but with detail "tenant is suspended" becomes tenant_suspended, and any other 403
    // becomes Unauthorized.
    return when {
        response.code() in 400..499 && errorDto?.error != null ->
            PergolaError.Api(
                httpCode = response.code(),
                code = errorDto.error,
                message = detail ?: response.message(),
            )
        // Known 403 details are mapped to dedicated error codes.
        response.code() == 403 && detail == "account awaiting approval" ->
            PergolaError.Api(
                httpCode = 403,
                code = "awaiting_approval",
                message = detail,
            )
        response.code() == 403 && detail == "tenant is suspended" ->
            PergolaError.Api(
                httpCode = 403,
                code = "tenant_suspended",
                message = detail,
            )
        response.code() == 401 || response.code() == 403 -> PergolaError.Unauthorized
        // Other 4xx codes end up here; 5xx and any other non-4xx code go to Server.
        response.code() in 400..499 ->
            PergolaError.Api(
                httpCode = response.code(),
                code = errorDto?.error,
                message = detail ?: response.message(),
            )
        else -> PergolaError.Server(detail ?: response.message())
    }
}
