/*
 * Declares the Retrofit endpoints for creating an account, signing in and requesting verification
 * or password emails. Every call is a suspending POST with a request DTO as its body and the same
 * fixed X-Pergola-Request header. Each returns a Retrofit Response, so a non-2xx status comes back
 * as a value to inspect rather than as an exception.
 */
package si.caldetec.pergola.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import si.caldetec.pergola.network.dto.EmailRequestDto
import si.caldetec.pergola.network.dto.GoogleAuthRequestDto
import si.caldetec.pergola.network.dto.LoginRequestDto
import si.caldetec.pergola.network.dto.MessageResponseDto
import si.caldetec.pergola.network.dto.RefreshRequestDto
import si.caldetec.pergola.network.dto.RegisterRequestDto
import si.caldetec.pergola.network.dto.TokenResponseDto

interface AuthApi {

    @Headers("X-Pergola-Request: 1")
    @POST("v1/auth/register")
    suspend fun register(@Body body: RegisterRequestDto): Response<MessageResponseDto>

    @Headers("X-Pergola-Request: 1")
    @POST("v1/auth/resend-verification")
    suspend fun resendVerification(@Body body: EmailRequestDto): Response<MessageResponseDto>

    /**
     * login, google and refresh return a TokenResponseDto, while register, resendVerification and
     * forgotPassword return only a MessageResponseDto.
     */
    @Headers("X-Pergola-Request: 1")
    @POST("v1/auth/login")
    suspend fun login(@Body body: LoginRequestDto): Response<TokenResponseDto>

    @Headers("X-Pergola-Request: 1")
    @POST("v1/auth/google")
    suspend fun google(@Body body: GoogleAuthRequestDto): Response<TokenResponseDto>

    @Headers("X-Pergola-Request: 1")
    @POST("v1/auth/refresh")
    suspend fun refresh(@Body body: RefreshRequestDto): Response<TokenResponseDto>

    @Headers("X-Pergola-Request: 1")
    @POST("v1/auth/forgot-password")
    suspend fun forgotPassword(@Body body: EmailRequestDto): Response<MessageResponseDto>
}
