/*
 * Retrofit declarations of the live service, each returning a Response<PBResponse> whose data
 * bytes the callers parse. The list and detail calls need a signature that getOtherBS fetches
 * first, plus a digest built from their query parameters.
 */
package com.fenletra.common.repository.api

import com.fenletra.common.proto.api.PBResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Every method is suspend, so a request can only run inside a coroutine.
 */
interface LiveAPI {
    //直播的 body signature, 按 code 取, data 为 PBBodySignatureResp
    @GET("live/bs")
    suspend fun getOtherBS(@QueryMap params: Map<String, String>): Response<PBResponse>

    //直播比赛列表, data 为 PBLiveMatchList
    @GET("live/games")
    suspend fun getOtherGame(
        @Query("digest") digest: String,
        @Query("bodySign") bodySign: String,
        @Query("language") language: Int,
        @Query("sportType") sportType: Int
    ): Response<PBResponse>

    //单场直播比赛, data 为 PBLiveMatch
    @GET("live/match")
    suspend fun getOtherMatchDetail(
        @Query("digest") digest: String,
        @Query("signature") signature: String,
        @Query("matchId") matchId: Long,
        @Query("sportType") sportType: Int,
        @Query("language") language: Int
    ): Response<PBResponse>
}
