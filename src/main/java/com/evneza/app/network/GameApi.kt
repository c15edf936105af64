/*
 * Declares the HTTP endpoints the app uses for the game catalogue, reviews, player presence,
 * requests, reports, announcements and notifications, as suspend functions that Retrofit turns
 * into calls. RetrofitClient builds the implementation against the configured server address, with
 * a shared client that adds device headers to each request, and Gson maps each JSON reply to the
 * declared return type. Paths have no leading slash, so they resolve beneath the base URL's own
 * path.
 */
package com.evneza.app.network

import com.evneza.app.models.ActivePopupResponse
import com.evneza.app.models.AppUpdateConfig
import com.evneza.app.models.Game
import com.evneza.app.models.GamePresenceResponse
import com.evneza.app.models.GameReportPayload
import com.evneza.app.models.GameReportResponse
import com.evneza.app.models.GameRequestPayload
import com.evneza.app.models.GameRequestResponse
import com.evneza.app.models.NotificationSyncResponse
import com.evneza.app.models.PresenceHeartbeatPayload
import com.evneza.app.models.PresenceLeavePayload
import com.evneza.app.models.PresenceStatsResponse
import com.evneza.app.models.ReviewPayload
import com.evneza.app.models.ReviewsResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface GameApi {
    /**
     * Retrofit leaves a null console or search out of the query string, while page and limit are
     * always sent, defaulting to page 1 with 100 items.
     */
    @GET("api/games")
    suspend fun getGames(
        @Query("console") console: String? = null,
        @Query("search") search: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 100
    ): List<Game>

    @GET("api/games/consoles/list")
    suspend fun getConsoles(): List<String>

    @GET("api/app-update")
    suspend fun getAppUpdateConfig(): AppUpdateConfig

    @GET("api/games/{id}/reviews")
    suspend fun getGameReviews(
        @Path("id") gameId: String
    ): ReviewsResponse

    /**
     * Posts to the same path that getGameReviews reads and answers with the same response type.
     */
    @POST("api/games/{id}/reviews")
    suspend fun submitReview(
        @Path("id") gameId: String,
        @Body payload: ReviewPayload
    ): ReviewsResponse

    /**
     * Heartbeat and leave both reply with the stats type that getPresenceStats returns.
     */
    @POST("api/presence/heartbeat")
    suspend fun submitPresenceHeartbeat(
        @Body payload: PresenceHeartbeatPayload
    ): PresenceStatsResponse

    @POST("api/presence/leave")
    suspend fun submitPresenceLeave(
        @Body payload: PresenceLeavePayload
    ): PresenceStatsResponse

    /**
     * With gameId left null, no query parameter is sent.
     */
    @GET("api/presence/stats")
    suspend fun getPresenceStats(
        @Query("gameId") gameId: String? = null
    ): PresenceStatsResponse

    @GET("api/presence/game/{gameIdentifier}")
    suspend fun getGamePresence(
        @Path("gameIdentifier") gameIdentifier: String
    ): GamePresenceResponse

    @POST("api/requests")
    suspend fun submitGameRequest(
        @Body payload: GameRequestPayload
    ): GameRequestResponse

    @POST("api/reports")
    suspend fun submitGameReport(
        @Body payload: GameReportPayload
    ): GameReportResponse

    @GET("api/popups/active")
    suspend fun getActiveAnnouncement(
        @Query("screen") screen: String
    ): ActivePopupResponse

    @GET("api/notifications/sync")
    suspend fun syncNotifications(): NotificationSyncResponse
}
