/*
 * Builds two LAN HTTP stacks: a client and Retrofit for the device API, and a second pair for the
 * config portal that does not follow redirects. Both clients take the one singleton LanCookieJar,
 * so a sid cookie stored through either is sent by the other for the same host. The API interfaces
 * are created from the qualified Retrofit instances, so the qualifiers decide which client each
 * interface uses.
 */
package si.caldetec.pergola.transport.di

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.Provides
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import si.caldetec.pergola.transport.lan.LanApi
import si.caldetec.pergola.transport.lan.LanConfigApi
import si.caldetec.pergola.transport.lan.LanCookieJar

@Module
@InstallIn(SingletonComponent::class)
object TransportProvides {

    /**
     * A connect attempt fails after 8 seconds, and a socket read fails after 30 seconds without
     * data.
     */
    @Provides
    @Singleton
    @LanOkHttp
    fun provideLanOkHttp(cookieJar: LanCookieJar): OkHttpClient =
        OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

    @Provides
    @Singleton
    @LanRetrofit
    fun provideLanRetrofit(@LanOkHttp client: OkHttpClient, json: Json): Retrofit =
        Retrofit.Builder()
            .baseUrl("http://lan.invalid/")
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

    @Provides
    @Singleton
    fun provideLanApi(@LanRetrofit retrofit: Retrofit): LanApi = retrofit.create(LanApi::class.java)

    /**
     * Redirects, HTTPS ones included, come back to the caller as the raw 3xx response instead of
     * being followed.
     */
    @Provides
    @Singleton
    @LanConfigOkHttp
    fun provideLanConfigOkHttp(cookieJar: LanCookieJar): OkHttpClient =
        OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

    @Provides
    @Singleton
    @LanConfigRetrofit
    fun provideLanConfigRetrofit(@LanConfigOkHttp client: OkHttpClient, json: Json): Retrofit =
        Retrofit.Builder()
            .baseUrl("http://lan.invalid/")
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

    @Provides
    @Singleton
    fun provideLanConfigApi(@LanConfigRetrofit retrofit: Retrofit): LanConfigApi =
        retrofit.create(LanConfigApi::class.java)
}
