/*
 * Fetches a live match's details in two requests: getOtherBS with code 102 returns a key-value
 * map, and entry 102 of it is the signature for getOtherMatchDetail. That call also carries a
 * digest of the match, sport and language query string. The response body data is parsed as
 * PBLiveMatch and emitted as BaseModel success, while exceptions raised before catch emit a
 * failure with code -1.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.model.base.BaseModel
import com.fenletra.common.proto.common.PBLanguage
import com.fenletra.common.proto.common.PBSportType
import com.fenletra.common.utils.MessageDigestUtils
import com.fenletra.live.proto.api.PBLiveMatch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

internal suspend inline fun FlowCollector<BaseModel<PBLiveMatch>>.collectOtherMatchDetail(
    repository: MatchRepository,
    matchId: Long, type: PBSportType, lang: PBLanguage
) {
    val map: MutableMap<String, String> = linkedMapOf()
    map["code"] = "102"
    map["sportType"] = type.number.toString() // 体育类型
    map["matchId"] = matchId.toString() // 赛事 ID

    repository.getOtherBS(map)
        .map {
            // A missing key 102 gives an empty signature, and the detail request is still sent.
            val signature = it.kvMap[102] ?: ""
            val rp = "matchId=${matchId}&sportType=${type.number}&language=${lang.number}&stream=true"
            // Only the first six characters of the md5 result are sent.
            val digest = MessageDigestUtils.md5(rp).take(6)
            repository.liveAPI.getOtherMatchDetail(digest, signature, matchId, type.number, lang.number)
        }.map {
            PBLiveMatch.parseFrom(it.body()!!.data)
        }.catch {
            emit(BaseModel.onFail(-1, it.message))
        }.collect {
            emit(BaseModel.onSuccess(it))
        }
}
