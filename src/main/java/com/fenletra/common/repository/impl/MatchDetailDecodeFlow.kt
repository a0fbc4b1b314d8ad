/*
 * Turns an untyped upstream flow into a flow of PBMatchDetailResp by passing every emission
 * through MatchDetailDecodeCollector when it is collected.
 */
package com.fenletra.common.repository.impl

import com.fenletra.data.proto.api.PBMatchDetailResp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MatchDetailDecodeFlow(private val upstream: Flow<Any?>) : Flow<PBMatchDetailResp> {
    override suspend fun collect(collector: FlowCollector<PBMatchDetailResp>) {
        upstream.collect(MatchDetailDecodeCollector(collector))
    }
}
