/*
 * Builds one Retrofit client and hands its data and live APIs to helper classes, which call back
 * into the repository for signature requests. Each job function only wraps a helper in a flow
 * builder, so nothing is sent until the flow is collected, and every collection sends the requests
 * again.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.model.base.BaseModel
import com.fenletra.common.proto.common.PBLanguage
import com.fenletra.common.proto.common.PBSportType
import com.fenletra.common.repository.api.DataAPI
import com.fenletra.common.repository.api.LiveAPI
import com.fenletra.data.proto.api.PBBodySignatureResp
import com.fenletra.data.proto.api.PBMatchCountResp
import com.fenletra.data.proto.api.PBMatchDetailResp
import com.fenletra.data.proto.api.PBMatchLiveResp
import com.fenletra.live.proto.api.PBLiveMatch
import com.fenletra.live.proto.api.PBLiveMatchList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import retrofit2.Retrofit
import retrofit2.converter.protobuf.ProtoConverterFactory

/**
 * Match data of the data and live services. Every job is a cold flow that ends in one
 * BaseModel.onSuccess per answer, or in a single BaseModel.onFail(-1, message).
 */
class MatchRepository(baseUrl: String) {
    /**
     * The protobuf converter turns each response body into a PBResponse, whose data bytes the
     * helpers then decode.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(ProtoConverterFactory.create())
        .build()

    /**
     * Public because the helper classes reach the APIs through the repository; both share one
     * client and base URL.
     */
    val dataAPI: DataAPI = retrofit.create(DataAPI::class.java)
    val liveAPI: LiveAPI = retrofit.create(LiveAPI::class.java)

    //v1 版本的请求需要签名
    fun isBsV1(version: String): Boolean = version.startsWith("v1")

    fun getPageBS(page: DataAPI.Page, params: Map<String, Any?>): Flow<PBBodySignatureResp> =
        PageBSMapFlow(flow { emit(dataAPI.getPageBS(page, params)) })

    /**
     * A null body, which Retrofit gives for an error status, throws NullPointerException in
     * OtherBSMapCollector and ends collection.
     */
    fun getOtherBS(params: Map<String, String>): Flow<PBBodySignatureResp> =
        OtherBSMapFlow(flow { emit(liveAPI.getOtherBS(params)) })

    /**
     * The cast is unchecked and erased at run time; LiveGameFetch emits into it only models built
     * by BaseModel.onSuccess and onFail.
     */
    @Suppress("UNCHECKED_CAST")
    fun getLiveGame(type: PBSportType, lang: PBLanguage): Flow<BaseModel<PBMatchLiveResp>> = flow {
        LiveGameFetch(type, this@MatchRepository, lang)(this as FlowCollector<Any?>)
    }

    fun getMatchDetail(
        type: PBSportType, matchId: Long, lang: PBLanguage
    ): Flow<BaseModel<PBMatchDetailResp>> = flow {
        MatchDetailFetch(type, matchId, this@MatchRepository, lang)(this)
    }

    fun getGameCount(type: PBSportType): Flow<BaseModel<PBMatchCountResp>> = flow {
        emitGameCount(this@MatchRepository, type)
    }

    fun getOtherMatch(type: PBSportType, lang: PBLanguage): Flow<BaseModel<PBLiveMatchList>> = flow {
        OtherMatchFetch(type, this@MatchRepository, lang)(this)
    }

    fun getOtherMatchDetail(
        matchId: Long, type: PBSportType, lang: PBLanguage
    ): Flow<BaseModel<PBLiveMatch>> = flow {
        collectOtherMatchDetail(this@MatchRepository, matchId, type, lang)
    }
}
