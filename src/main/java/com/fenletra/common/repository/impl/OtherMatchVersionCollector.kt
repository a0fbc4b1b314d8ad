/*
 * Turns each signature response into a getOtherGame call and emits that call's untyped result
 * downstream for OtherMatchDecodeFlow to parse.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.proto.common.PBLanguage
import com.fenletra.common.proto.common.PBSportType
import com.fenletra.common.utils.MessageDigestUtils
import com.fenletra.data.proto.api.PBBodySignatureResp
import kotlinx.coroutines.flow.FlowCollector

class OtherMatchVersionCollector(
    private val collector: FlowCollector<Any?>,
    private val lang: PBLanguage,
    private val type: PBSportType,
    private val repository: MatchRepository
) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A missing key 100 gives an empty signature instead of failing.
        val bodySign = (value as PBBodySignatureResp).kvMap[100] ?: ""
        // When both numbers are 1, the query is language=1&sportType=1&stream=true, and the last
        // six characters of its MD5 become the first argument.
        val query = "language=${lang.number}&sportType=${type.number}&stream=true"
        collector.emit(repository.liveAPI.getOtherGame(
            MessageDigestUtils.md5(query).takeLast(6),
            bodySign,
            lang.number,
            type.number
        ))
    }
}
