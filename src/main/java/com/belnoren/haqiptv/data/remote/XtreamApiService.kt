/*
 * Declares the Retrofit endpoints the app calls. These are the Xtream player API for login,
 * category lists, stream lists, short EPG and VOD or series details, plus two form POSTs to other
 * servers. Which server is reached depends only on the base URL given to RetrofitClient.getClient,
 * so one interface serves every host. Every method suspends and returns the raw Response, so
 * callers must check isSuccessful and a null body themselves.
 */
package com.belnoren.haqiptv.data.remote

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Xtream player API: every call is player_api.php with the account's username and password; the
 * action picks the list. A null category id is left out of the query, which returns every item.
 */
interface XtreamApiService {

    /**
     * With no action parameter the reply is the account's login answer, parsed into
     * XtreamAuthResponse.
     */
    @GET("player_api.php")
    suspend fun authenticate(
        @Query("username") username: String,
        @Query("password") password: String
    ): Response<XtreamAuthResponse>

    @GET("player_api.php?action=get_live_categories")
    suspend fun getLiveCategories(
        @Query("username") username: String,
        @Query("password") password: String
    ): Response<List<XtreamCategory>>

    @GET("player_api.php?action=get_vod_categories")
    suspend fun getVodCategories(
        @Query("username") username: String,
        @Query("password") password: String
    ): Response<List<XtreamCategory>>

    @GET("player_api.php?action=get_series_categories")
    suspend fun getSeriesCategories(
        @Query("username") username: String,
        @Query("password") password: String
    ): Response<List<XtreamCategory>>

    /**
     * categoryId defaults to null, so a call with only the credentials returns every live stream.
     */
    @GET("player_api.php?action=get_live_streams")
    suspend fun getLiveStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null
    ): Response<List<LiveStreamItem>>

    @GET("player_api.php?action=get_vod_streams")
    suspend fun getVodStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null
    ): Response<List<MovieItem>>

    @GET("player_api.php?action=get_series")
    suspend fun getSeries(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null
    ): Response<List<SeriesItem>>

    // The whole series list, as getSeries without a category
    @GET("player_api.php?action=get_series")
    suspend fun getSeriesList(
        @Query("username") username: String,
        @Query("password") password: String
    ): Response<List<SeriesItem>>

    /**
     * Sends the same request as getSeriesList, and both equal getSeries with no category.
     */
    @GET("player_api.php?action=get_series")
    suspend fun getSeriesStreams(
        @Query("username") username: String,
        @Query("password") password: String
    ): Response<List<SeriesItem>>

    /**
     * The stream id is sent as text, so a numeric id such as 1001 is passed as "1001".
     */
    @GET("player_api.php?action=get_short_epg")
    suspend fun getShortEPG(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("stream_id") streamId: String
    ): Response<EpgResponse>

    /**
     * vodId is a movie's stream id as text, and the reply's info block may be missing.
     */
    @GET("player_api.php?action=get_vod_info")
    suspend fun getVodInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("vod_id") vodId: String
    ): Response<VodInfoResponse>

    /**
     * The reply's episodes element is left as raw JSON, and the caller checks its shape.
     */
    @GET("player_api.php?action=get_series_info")
    suspend fun getSeriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("series_id") seriesId: String
    ): Response<SeriesInfoResponse>

    // Licence server (IPTVRepository gives its base URL)
    @FormUrlEncoded
    @POST("login.php")
    suspend fun authenticatePremium(
        @Field("email") username: String,
        @Field("password") password: String
    ): Response<XtreamAuthResponse>

    // Reseller panel (IPTVRepository's caller gives its base URL)
    @FormUrlEncoded
    @POST("add_user.php")
    suspend fun addUser(
        @Field("email") email: String,
        @Field("expiry") expiry: String,
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("secret_key") secretKey: String
    ): Response<GenericResponse>
}
