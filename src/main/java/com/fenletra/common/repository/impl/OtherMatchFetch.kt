/*
 * Loads the other live matches for one sport type and language and sends each result to the
 * caller's collector as a BaseModel. Successes come from OtherMatchResultCollector and -1 failures
 * from OtherMatchErrorHandler. Each invoke builds and collects a fresh chain.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.model.base.BaseModel
import com.fenletra.common.proto.common.PBLanguage
import com.fenletra.common.proto.common.PBSportType
import com.fenletra.live.proto.api.PBLiveMatchList
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import java.util.LinkedHashMap

internal class OtherMatchFetch(
    private val type: PBSportType,
    private val repository: MatchRepository,
    private val lang: PBLanguage
) {
    suspend operator fun invoke(collector: FlowCollector<BaseModel<PBLiveMatchList>>) {
        // The steps run as the signature request, then getOtherGame, then parsing; catch comes
        // before collect, so errors in OtherMatchResultCollector pass through unchanged.
        OtherMatchVersionFlow(
            repository.getOtherBS(
                LinkedHashMap<String, String>().apply {
                    // OtherMatchVersionCollector reads the signature from kvMap key 100. If this
                    // code and that key differ, bodySign falls back to an empty string.
                    put("code", "100")
                    put("sportType", type.number.toString())
                }
            ), lang, type, repository
        ).let { OtherMatchDecodeFlow(it) }
            .catch { OtherMatchErrorHandler(collector)(it) }
            .collect(OtherMatchResultCollector(collector))
    }

}
