/*
 * Fetches match counts for one sport as BaseModel values. A home-page request that carries the
 * sport type yields a version key, and the count request uses that key. The count response's
 * protobuf body is parsed and emitted as a success. Any failure up to parsing is emitted as a -1
 * failure instead.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.model.base.BaseModel
import com.fenletra.common.proto.common.PBSportType
import com.fenletra.common.repository.api.DataAPI
import com.fenletra.common.manager.GlobalManager
import com.fenletra.common.utils.LogUtils
import com.fenletra.common.utils.MessageDigestUtils
import com.fenletra.data.proto.api.PBMatchCountResp
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

internal suspend fun FlowCollector<BaseModel<PBMatchCountResp>>.emitGameCount(
    matchRepository: MatchRepository,
    type: PBSportType
) {
    // The sport type is sent as its enum number, written as a decimal string.
    val map = linkedMapOf<String, Any?>("sportType" to type.number.toString())
    matchRepository.run {
        getPageBS(
            page = DataAPI.Page.HOME,
            params = map
        ).map { data ->
            var version = data.kvMap.getOrElse(190) { "" }
            LogUtils.d("getGameCount version $version")
            if (isBsV1(version)) {
                // v1 signatures use the md5 of the server-adjusted time in minutes
                val diff = System.currentTimeMillis() - GlobalManager.timeDiffOrDef
                // For example, an adjusted time of 180000 ms gives 3 minutes, so the version
                // becomes the md5 of "3".
                version = MessageDigestUtils.md5((diff / 1000 / 60).toString())
            }
            dataAPI.getMatchCount(version)
        }.map { data ->
            PBMatchCountResp.parseFrom(data.body()!!.data)
        }.catch { t ->
            this@emitGameCount.emit(BaseModel.onFail(-1, t.message))
        }.collect { data ->
            emit(BaseModel.onSuccess(data))
        }
    }
}
