/*
 * Builds the app's HTTP stack as Hilt singletons: one shared Json, two OkHttp clients and the
 * Retrofit APIs built on them. Cloud API calls go through the client qualified with PergolaOkHttp,
 * which adds auth and mutation headers and can retry through the token authenticator. Auth calls
 * use a separate Retrofit on the AuthOkHttp client, so they never go through AuthInterceptor or
 * TokenAuthenticator. Both Retrofits start from the same default base URL and JSON converter.
 */
package si.caldetec.pergola.network.di

import android.content.Context
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import si.caldetec.pergola.network.ApiConfig
import si.caldetec.pergola.network.AuthApi
import si.caldetec.pergola.network.CloudApi
import si.caldetec.pergola.network.defaultJson
import si.caldetec.pergola.network.interceptor.AuthInterceptor
import si.caldetec.pergola.network.interceptor.HostSelectionInterceptor
import si.caldetec.pergola.network.interceptor.MutationHeaderInterceptor
import si.caldetec.pergola.network.interceptor.TokenAuthenticator

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * The same Json instance backs the converters of both Retrofit instances, so cloud and auth
     * bodies are parsed with identical settings.
     */
    @Provides
    @Singleton
    fun provideJson(): Json = defaultJson

    /**
     * Application interceptors run in the order they are added, so the auth and mutation
     * interceptors run after the User-Agent and host-selection interceptors, and logging runs last
     * on the fully built request. The authenticator sits outside this chain: OkHttp calls it when
     * a response comes back 401.
     */
    @PergolaOkHttp
    @Provides
    @Singleton
    fun provideOkHttp(
        @ApplicationContext context: Context,
        authInterceptor: AuthInterceptor,
        hostSelectionInterceptor: HostSelectionInterceptor,
        mutationHeaderInterceptor: MutationHeaderInterceptor,
        tokenAuthenticator: TokenAuthenticator,
    ): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(userAgentInterceptor(context))
        .addInterceptor(hostSelectionInterceptor)
        .addInterceptor(authInterceptor)
        .addInterceptor(mutationHeaderInterceptor)
        .authenticator(tokenAuthenticator)
        .addInterceptor(sanitizingLoggingInterceptor())
        .connectTimeout(15, TimeUnit.SECONDS)
        // Longer than OkHttp's 10s default read timeout.
        .readTimeout(30, TimeUnit.SECONDS)
        // Periodic HTTP/2 PING so an idle connection that has silently died is detected.
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * Auth-only client. Shares the User-Agent, host-selection and (redacting) logging
     * interceptors with the API client but is built without [AuthInterceptor] or
     * [TokenAuthenticator].
     */
    @AuthOkHttp
    @Provides
    @Singleton
    fun provideAuthOkHttp(
        @ApplicationContext context: Context,
        hostSelectionInterceptor: HostSelectionInterceptor,
    ): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(userAgentInterceptor(context))
        .addInterceptor(hostSelectionInterceptor)
        .addInterceptor(sanitizingLoggingInterceptor())
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Bound only to the PergolaOkHttp client, so every API created from this instance gets the
     * auth interceptor and token authenticator.
     */
    @Provides
    @Singleton
    fun provideRetrofit(@PergolaOkHttp client: OkHttpClient, json: Json): Retrofit =
        Retrofit.Builder()
            .baseUrl(ApiConfig.DEFAULT_BASE_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

    @Provides
    @Singleton
    fun provideCloudApi(retrofit: Retrofit): CloudApi = retrofit.create(CloudApi::class.java)

    /**
     * Builds its own Retrofit instead of reusing the singleton so that requests go through the
     * AuthOkHttp client, while keeping the same base URL and converter.
     */
    @Provides
    @Singleton
    fun provideAuthApi(@AuthOkHttp client: OkHttpClient, json: Json): AuthApi =
        Retrofit.Builder()
            .baseUrl(ApiConfig.DEFAULT_BASE_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(AuthApi::class.java)
}
