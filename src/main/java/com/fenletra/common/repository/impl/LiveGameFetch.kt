/*
 * Runs the live-game request chain: the home page fetch feeds the version step, that step's
 * response is decoded, and upstream failures go to LiveGameErrorHandler.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.proto.common.PBLanguage
import com.fenletra.common.proto.common.PBSportType
import com.fenletra.common.repository.api.DataAPI
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import java.util.LinkedHashMap

//取版本 -> 请求直播 -> 解析, 出错时交给错误处理
class LiveGameFetch(
    private val type: PBSportType,
    private val repository: MatchRepository,
    private val lang: PBLanguage
) {
    suspend operator fun invoke(collector: FlowCollector<Any?>) {
        val params = LinkedHashMap<String, String>()
        params["sportType"] = type.number.toString()
        // catch sees only failures from the stages above it, not those thrown inside
        // LiveGameResultCollector.
        val flow = LiveGameDecodeFlow(
            LiveGameVersionFlow(
                repository.getPageBS(DataAPI.Page.HOME, params),
                repository, lang, type
            )
        ).catch { LiveGameErrorHandler(collector)(this, it) }
        // Nothing is requested until this collect starts the chain.
        @Suppress("UNCHECKED_CAST")
        flow.collect(LiveGameResultCollector(collector) as FlowCollector<Any?>)
    }
}
