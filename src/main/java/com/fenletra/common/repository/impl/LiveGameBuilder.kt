package com.fenletra.common.repository.impl

import com.fenletra.common.proto.common.PBLanguage
import com.fenletra.common.proto.common.PBSportType
import com.fenletra.common.repository.api.DataAPI
import gd.g_2
import gd.k_2
import java.util.LinkedHashMap

//取版本 -> 请求直播 -> 解析, 出错时交给错误处理
class LiveGameBuilder(
    private val type: PBSportType,
    private val repository: MatchRepository,
    private val lang: PBLanguage
) {
    suspend operator fun invoke(collector: g_2<Any?>) {
        val params = LinkedHashMap<String, String>()
        params["sportType"] = type.number.toString()
        // Chain order is page signature, then version request, then decode; LiveGameErrorHandler
        // receives the caller's collector.
        val flow = k_2(
            LiveGameDecodeFlow(
                LiveGameVersionFlow(
                    repository.getPageBS(DataAPI.Page.HOME, params),
                    repository, lang, type
                )
            ),
            LiveGameErrorHandler(collector)
        )
        // Results reach the caller through LiveGameResultCollector.
        flow.collect(LiveGameResultCollector(collector))
    }
}
