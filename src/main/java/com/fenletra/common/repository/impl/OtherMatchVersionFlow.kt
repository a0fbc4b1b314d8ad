/*
 * Replaces each upstream signature emission with a getOtherGame result by collecting through
 * OtherMatchVersionCollector, which gets this flow's language, sport type and repository. No
 * request runs until the flow is collected.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.proto.common.PBLanguage
import com.fenletra.common.proto.common.PBSportType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OtherMatchVersionFlow(
    private val upstream: Flow<Any?>,
    private val lang: PBLanguage,
    private val type: PBSportType,
    private val repository: MatchRepository
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect(OtherMatchVersionCollector(collector, lang, type, repository))
    }
}
