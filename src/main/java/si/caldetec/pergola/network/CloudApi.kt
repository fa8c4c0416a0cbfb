/*
 * Declares the Retrofit endpoints for the signed-in user, sites, devices, entities, commands,
 * firmware and app releases. Each is a suspend function returning a Retrofit Response, so callers
 * check the status code themselves. Paths have no leading slash, so they resolve under the base
 * URL's path, and each {…} segment is filled from the matching @Path argument. A command is sent
 * to one entity and answered with an acknowledgement, and its status is read afterwards through a
 * separate lookup by command id.
 */
package si.caldetec.pergola.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import si.caldetec.pergola.network.dto.AppLatestDto
import si.caldetec.pergola.network.dto.ClaimRequestDto
import si.caldetec.pergola.network.dto.ClaimResponseDto
import si.caldetec.pergola.network.dto.CommandAckDto
import si.caldetec.pergola.network.dto.CommandRequestDto
import si.caldetec.pergola.network.dto.CommandStatusDto
import si.caldetec.pergola.network.dto.CreateSiteRequestDto
import si.caldetec.pergola.network.dto.DeviceDto
import si.caldetec.pergola.network.dto.DevicePatchDto
import si.caldetec.pergola.network.dto.EmptyBodyDto
import si.caldetec.pergola.network.dto.EntityDto
import si.caldetec.pergola.network.dto.FirmwareCheckDto
import si.caldetec.pergola.network.dto.FirmwareUpdateAckDto
import si.caldetec.pergola.network.dto.ManageRequestDto
import si.caldetec.pergola.network.dto.MeDto
import si.caldetec.pergola.network.dto.RetireAckDto
import si.caldetec.pergola.network.dto.SelfEnrollRequestDto
import si.caldetec.pergola.network.dto.SelfEnrollResponseDto
import si.caldetec.pergola.network.dto.SiteDto

interface CloudApi {

    @GET("v1/auth/me")
    suspend fun me(): Response<MeDto>

    @GET("v1/sites")
    suspend fun sites(): Response<List<SiteDto>>

    @POST("v1/sites")
    suspend fun createSite(@Body body: CreateSiteRequestDto): Response<SiteDto>

    /**
     * Uses the same path as devicesBySite but sends no site_id filter.
     */
    @GET("v1/devices")
    suspend fun devices(): Response<List<DeviceDto>>

    /**
     * Filters by query string, whereas siteDevices reaches a site's devices through a path
     * segment, so the two calls hit different server routes.
     */
    @GET("v1/devices")
    suspend fun devicesBySite(@Query("site_id") siteId: String): Response<List<DeviceDto>>

    @GET("v1/devices/{id}")
    suspend fun device(@Path("id") deviceId: String): Response<DeviceDto>

    @GET("v1/sites/{sid}/devices")
    suspend fun siteDevices(@Path("sid") siteId: String): Response<List<DeviceDto>>

    @GET("v1/sites/{sid}/entities")
    suspend fun siteEntities(@Path("sid") siteId: String): Response<List<EntityDto>>

    @GET("v1/devices/{id}/entities")
    suspend fun deviceEntities(@Path("id") deviceId: String): Response<List<EntityDto>>

    @GET("v1/entities/{eid}")
    suspend fun entity(@Path("eid") entityId: String): Response<EntityDto>

    /**
     * The reply is only a CommandAckDto, and the command's status is fetched separately through
     * commandStatus.
     */
    @POST("v1/entities/{eid}/command")
    suspend fun command(
        @Path("eid") entityId: String,
        @Body body: CommandRequestDto,
    ): Response<CommandAckDto>

    @GET("v1/commands/{cmdId}")
    suspend fun commandStatus(@Path("cmdId") cmdId: String): Response<CommandStatusDto>

    @POST("v1/devices/claim")
    suspend fun claim(@Body body: ClaimRequestDto): Response<ClaimResponseDto>

    @GET("v1/devices/{id}/firmware/check")
    suspend fun firmwareCheck(@Path("id") deviceId: String): Response<FirmwareCheckDto>

    /**
     * The body defaults to a new EmptyBodyDto, so callers may pass only the device id and a body
     * object is still sent with the POST.
     */
    @POST("v1/devices/{id}/firmware/update")
    suspend fun firmwareUpdate(
        @Path("id") deviceId: String,
        @Body body: EmptyBodyDto = EmptyBodyDto(),
    ): Response<FirmwareUpdateAckDto>

    @POST("v1/devices/self-enroll")
    suspend fun selfEnroll(@Body body: SelfEnrollRequestDto): Response<SelfEnrollResponseDto>

    /** Partial device update. */
    @PATCH("v1/devices/{id}")
    suspend fun patchDevice(
        @Path("id") deviceId: String,
        @Body body: DevicePatchDto,
    ): Response<DeviceDto>

    /**
     * forget is sent as the query parameter forget=true unless the caller passes false. As in
     * firmwareUpdate, the body defaults to an EmptyBodyDto.
     */
    @POST("v1/devices/{id}/retire")
    suspend fun retireDevice(
        @Path("id") deviceId: String,
        @Query("forget") forget: Boolean = true,
        @Body body: EmptyBodyDto = EmptyBodyDto(),
    ): Response<RetireAckDto>

    /**
     * With Response<Unit>, any response body is discarded, so only the status code shows whether
     * the delete succeeded.
     */
    @DELETE("v1/devices/{id}")
    suspend fun deleteDevice(@Path("id") deviceId: String): Response<Unit>

    /**
     * Returns the same CommandAckDto type as command, but it addresses a device rather than an
     * entity.
     */
    @POST("v1/devices/{id}/manage")
    suspend fun manage(
        @Path("id") deviceId: String,
        @Body body: ManageRequestDto,
    ): Response<CommandAckDto>

    /**
     * platform is sent as ?platform=android unless the caller passes another value.
     */
    @GET("v1/app/latest")
    suspend fun appLatest(@Query("platform") platform: String = "android"): Response<AppLatestDto>
}
