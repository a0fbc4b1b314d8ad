/*
 * Loads one match's detail and reports it to a collector of BaseModel<PBMatchDetailResp>. A
 * getPageBS page request feeds MatchDetailVersionFlow, MatchDetailDecodeFlow parses its output,
 * and MatchDetailResultCollector receives the parsed results.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.model.base.BaseModel
import com.fenletra.common.proto.common.PBLanguage
import com.fenletra.common.proto.common.PBSportType
import com.fenletra.common.repository.api.DataAPI
import com.fenletra.data.proto.api.PBMatchDetailResp
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import java.util.LinkedHashMap

internal class MatchDetailFetch(
    private val type: PBSportType,
    private val matchId: Long,
    private val repository: MatchRepository,
    private val lang: PBLanguage
) {
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(collector: FlowCollector<BaseModel<PBMatchDetailResp>>) {
        MatchDetailVersionFlow(
            repository.getPageBS(DataAPI.Page.MATCH, LinkedHashMap<String, String>().apply {
                put("sportType", type.number.toString())
                put("matchId", matchId.toString())
            }),
            repository, matchId, lang, type
        ).let { MatchDetailDecodeFlow(it) }.catch {
            // Only exceptions from the stages above catch reach MatchDetailErrorHandler. It gets
            // both the catch scope and the caller's collector, each erased to FlowCollector<Any?>.
            MatchDetailErrorHandler(collector as FlowCollector<Any?>)(this as FlowCollector<Any?>, it)
        }.collect(MatchDetailResultCollector(collector as FlowCollector<Any?>))
    }

}
