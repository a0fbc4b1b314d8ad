package com.fenletra.common.repository.impl

import com.fenletra.live.proto.api.PBLiveMatchList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each upstream response becomes one PBLiveMatchList, and errors propagate to the caller's catch.
 */
class OtherMatchMap2(private val unsafeTransform: Flow<Any?>) : Flow<PBLiveMatchList> {
    override suspend fun collect(collector: FlowCollector<PBLiveMatchList>) {
        unsafeTransform.collect(OtherMatchMap2Collector<PBLiveMatchList>(collector))
    }

}
