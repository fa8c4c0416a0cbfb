@file:JvmName("CloudAuthManagerKt")

package si.caldetec.pergola.auth

import org.json.JSONObject

/**
 * True only when a 401/403 response body carries a non-blank `{"detail": "<reason>"}` string, i.e. the
 * server refused the session itself rather than just the current access token.
 */
fun isSessionRefusal(httpCode: Int, body: String?): Boolean {
    if (httpCode != 401 && httpCode != 403) return false
    // Null, empty or non-JSON bodies fail to parse and yield false, as does a non-string detail.
    val detail = runCatching { JSONObject(body.orEmpty()).opt("detail") }.getOrNull()
    return detail is String && detail.isNotBlank()
}
