/*
 * Flow wrapper that sends each upstream value through MatchDetailVersionCollector, so collecting
 * it makes one match-detail request per upstream emission for the given matchId.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.proto.common.PBLanguage
import com.fenletra.common.proto.common.PBSportType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MatchDetailVersionFlow(
    private val upstream: Flow<Any?>,
    private val repository: MatchRepository,
    private val matchId: Long,
    private val lang: PBLanguage,
    private val type: PBSportType,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Upstream runs only when this flow is collected.
        upstream.collect(MatchDetailVersionCollector(collector, repository, matchId, lang, type))
    }
}
