/*
 * Wraps each decoded PBLiveMatchList in BaseModel.onSuccess and forwards it to the caller's
 * collector as the last stage of OtherMatchFetch.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.model.base.BaseModel
import com.fenletra.live.proto.api.PBLiveMatchList
import kotlinx.coroutines.flow.FlowCollector

internal class OtherMatchResultCollector(private val collector: FlowCollector<BaseModel<PBLiveMatchList>>) :
    FlowCollector<PBLiveMatchList> {
    override suspend fun emit(value: PBLiveMatchList) {
        collector.emit(BaseModel.onSuccess(value))
    }
}
