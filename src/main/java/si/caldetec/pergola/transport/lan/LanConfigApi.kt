package si.caldetec.pergola.transport.lan

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Retrofit client for the device's **LAN config portal**, a distinct surface from [LanApi].
 *
 * Like [LanApi], the base URL is a placeholder and each method takes the full per-device [url].
 */
interface LanConfigApi {

    /** POST `/config` — MQTT broker credentials. */
    @FormUrlEncoded
    @POST
    suspend fun saveMqtt(
        @Url url: String,
        @Field("mhost") host: String,
        @Field("mport") port: Int,
        @Field("muser") user: String,
        @Field("mpass") password: String? = null,
    ): Response<Unit>

    /** Switches the device's Wi-Fi credentials. */
    @FormUrlEncoded
    @POST
    suspend fun changeWifi(
        @Url url: String,
        @Field("wssid") ssid: String,
        @Field("wpass") password: String,
    ): Response<Unit>

    /** Asks the device to reprovision. */
    @POST
    suspend fun reprovision(@Url url: String): Response<Unit>
}
