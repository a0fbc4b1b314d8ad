/*
 * Wraps each decoded PBMatchDetailResp in BaseModel.onSuccess and forwards it to the downstream
 * collector.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.model.base.BaseModel
import com.fenletra.data.proto.api.PBMatchDetailResp
import kotlinx.coroutines.flow.FlowCollector

class MatchDetailResultCollector(private val downstream: FlowCollector<Any?>) : FlowCollector<PBMatchDetailResp> {
    /**
     * Emits one success model per value.
     */
    override suspend fun emit(value: PBMatchDetailResp) {
        downstream.emit(BaseModel.onSuccess(value))
    }
}
