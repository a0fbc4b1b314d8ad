/*
 * Flow wrapper that puts LiveGameVersionCollector between an upstream flow and its collector, so
 * each upstream value becomes a live-game API response.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.proto.common.PBLanguage
import com.fenletra.common.proto.common.PBSportType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LiveGameVersionFlow(
    private val upstream: Flow<Any?>,
    private val repository: MatchRepository,
    private val lang: PBLanguage,
    private val type: PBSportType,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each collect creates a new collector.
        upstream.collect(LiveGameVersionCollector(collector, repository, lang, type))
    }
}
