package com.fenletra.common.repository.impl

import com.fenletra.common.proto.common.PBLanguage
import com.fenletra.common.proto.common.PBSportType
import gd.f_2
import gd.g_2

class MatchDetailVersionFlow(
    private val upstream: f_2<Any?>,
    private val repository: MatchRepository,
    private val matchId: Long,
    private val lang: PBLanguage,
    private val type: PBSportType,
) : f_2<Any?> {
    override suspend fun collect(collector: g_2<Any?>) {
        // matchId, lang and type are fixed per flow; every collect re-runs upstream with them.
        upstream.collect(MatchDetailVersionCollector(collector, repository, matchId, lang, type))
    }
}
