/*
 * Turns each signature response into a live-game request. It reads the version, derives a route
 * from an md5 of the query parameters when the repository requires it, and emits the API call's
 * result downstream.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.proto.common.PBLanguage
import com.fenletra.common.proto.common.PBSportType
import com.fenletra.common.utils.LogUtils
import com.fenletra.common.utils.MessageDigestUtils
import com.fenletra.data.proto.api.PBBodySignatureResp
import kotlinx.coroutines.flow.FlowCollector

class LiveGameVersionCollector<T>(
    private val downstream: FlowCollector<T>,
    private val repository: MatchRepository,
    private val lang: PBLanguage,
    private val type: PBSportType,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any other upstream value throws ClassCastException, which propagates into the
        // surrounding flow.
        value as PBBodySignatureResp
        //接口返回的版本号
        val version = value.kvMap[100] ?: ""
        LogUtils.d("getLiveGame version $version")
        //isBsV1 时需要md5签名, 否则传空
        val route = if (repository.isBsV1(version)) {
            //language/sportType/stream=true
            val param = "language=${lang.number}&sportType=${type.number}&stream=true"
            // For example, language number 2 and sport number 1 give
            // language=2&sportType=1&stream=true, and the first six characters of that string's
            // md5 become the route.
            MessageDigestUtils.md5(param).take(6)
        } else ""
        downstream.emit(
            repository.dataAPI.getLiveGame(
                route,
                version,
                lang.number,
                type.number
            ) as T
        )
    }
}
