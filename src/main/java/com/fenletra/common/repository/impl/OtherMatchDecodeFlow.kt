/*
 * Turns an untyped upstream flow into a flow of PBLiveMatchList by passing every emission through
 * OtherMatchDecodeCollector when it is collected.
 */
package com.fenletra.common.repository.impl

import com.fenletra.live.proto.api.PBLiveMatchList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OtherMatchDecodeFlow(private val upstream: Flow<Any?>) : Flow<PBLiveMatchList> {
    override suspend fun collect(collector: FlowCollector<PBLiveMatchList>) {
        upstream.collect(OtherMatchDecodeCollector(collector))
    }

}
