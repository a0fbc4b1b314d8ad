package com.fenletra.common.repository.impl

import com.fenletra.common.proto.common.PBLanguage
import com.fenletra.common.proto.common.PBSportType
import gd.f_2
import gd.g_2

class LiveGameVersionFlow(
    private val upstream: f_2<Any?>,
    private val repository: MatchRepository,
    private val lang: PBLanguage,
    private val type: PBSportType,
) : f_2<Any?> {
    override suspend fun collect(collector: g_2<Any?>) {
        // Each collect wraps the given collector, so every collection collects upstream again.
        upstream.collect(LiveGameVersionCollector(collector, repository, lang, type))
    }
}
