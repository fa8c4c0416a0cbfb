package si.caldetec.pergola.transport.lan

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url
import si.caldetec.pergola.network.dto.LanAddDto
import si.caldetec.pergola.network.dto.LanHealthDto
import si.caldetec.pergola.network.dto.LanOkDto
import si.caldetec.pergola.network.dto.LanStateDto

/**
 * Retrofit client for the Pergola device's LAN HTTP API. The base URL is the placeholder
 * `http://lan.invalid/` — the device's real address is dynamic, so every method takes the full
 * per-device [url] as a `@Url` override.
 *
 * Authentication is a `sid` session cookie; [LanCookieJar] persists it per host and OkHttp
 * attaches it to every call.
 */
interface LanApi {

    @GET
    suspend fun health(@Url url: String): Response<LanHealthDto>

    /**
     * Any sid cookie in the response is kept by LanCookieJar for this host, and hasSession then
     * reports true.
     */
    @FormUrlEncoded
    @POST
    suspend fun login(@Url url: String, @Field("pw") password: String): Response<Unit>

    @GET
    suspend fun state(@Url url: String): Response<LanStateDto>

    /**
     * This is a GET with query parameters. A null position omits p.
     */
    @GET
    suspend fun command(
        @Url url: String,
        @Query("u") uid: String,
        @Query("a") action: String,
        @Query("p") position: Int? = null,
    ): Response<Unit>

    @FormUrlEncoded
    @POST
    suspend fun addDevice(
        @Url url: String,
        @Field("type") type: String,
        @Field("name") name: String,
        @Field("id") id: String? = null,
        @Field("grp") group: String? = null,
        @Field("led") led: String? = null,
    ): Response<LanAddDto>

    /**
     * Only uid is required. Null fields are omitted, so a partial edit sends just the given
     * fields.
     */
    @FormUrlEncoded
    @POST
    suspend fun editDevice(
        @Url url: String,
        @Field("u") uid: String,
        @Field("name") name: String? = null,
        @Field("id") id: String? = null,
        @Field("grp") group: String? = null,
        @Field("up_s") upSeconds: Int? = null,
        @Field("dn_s") downSeconds: Int? = null,
    ): Response<LanOkDto>

    @FormUrlEncoded
    @POST
    suspend fun deleteDevice(@Url url: String, @Field("u") uid: String): Response<LanOkDto>

    /**
     * Both did and dpw are required here.
     */
    @FormUrlEncoded
    @POST
    suspend fun cloudEnroll(
        @Url url: String,
        @Field("did") deviceId: String,
        @Field("dpw") password: String,
    ): Response<LanOkDto>
}
