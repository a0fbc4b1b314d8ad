/*
 * Turns each signature response into a match-detail request. It reads the version, derives a route
 * from an md5 of the query when the repository requires it, and emits the API result downstream
 * for one matchId.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.proto.common.PBLanguage
import com.fenletra.common.proto.common.PBSportType
import com.fenletra.common.utils.LogUtils
import com.fenletra.common.utils.MessageDigestUtils
import com.fenletra.data.proto.api.PBBodySignatureResp
import kotlinx.coroutines.flow.FlowCollector

class MatchDetailVersionCollector<T>(
    private val downstream: FlowCollector<T>,
    private val repository: MatchRepository,
    private val matchId: Long,
    private val lang: PBLanguage,
    private val type: PBSportType,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        value as PBBodySignatureResp
        //接口返回的版本号
        val version = value.kvMap[102] ?: ""
        LogUtils.d("getMatchDetail version $version")
        //isBsV1 时需要md5签名, 否则传空
        val route = if (repository.isBsV1(version)) {
            //matchId/language/sportType/stream=true
            val param = "matchId=$matchId&language=${lang.number}&sportType=${type.number}&stream=true"
            // For example, matchId 42, language number 2 and sport number 1 give
            // matchId=42&language=2&sportType=1&stream=true, and the first six characters of that
            // string's md5 become the route.
            MessageDigestUtils.md5(param).take(6)
        } else ""
        downstream.emit(
            repository.dataAPI.getMatchDetail(
                route,
                version,
                matchId,
                lang.number,
                type.number
            ) as T
        )
    }
}
