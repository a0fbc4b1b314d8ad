package com.fenletra.common.repository.api

import com.fenletra.common.proto.api.PBResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface DataAPI {
    //页面, 各自的 body signature 不同
    enum class Page { HOME, MATCH }

    //页面的 body signature (版本号), data 为 PBBodySignatureResp
    @GET("bs/{page}")
    suspend fun getPageBS(
        @Path("page") page: Page,
        @QueryMap params: Map<String, @JvmSuppressWildcards Any?>
    ): Response<PBResponse>

    //直播中的比赛, route 为签名 (非 v1 时为空), data 为 PBMatchLiveResp
    @GET("match/live/{route}")
    suspend fun getLiveGame(
        @Path("route") route: String,
        @Query("version") version: String,
        @Query("language") language: Int,
        @Query("sportType") sportType: Int
    ): Response<PBResponse>

    //比赛详情, data 为 PBMatchDetailResp
    @GET("match/detail/{route}")
    suspend fun getMatchDetail(
        @Path("route") route: String,
        @Query("version") version: String,
        @Query("matchId") matchId: Long,
        @Query("language") language: Int,
        @Query("sportType") sportType: Int
    ): Response<PBResponse>

    //比赛数量, data 为 PBMatchCountResp
    @GET("match/count")
    suspend fun getMatchCount(@Query("version") version: String): Response<PBResponse>
}
