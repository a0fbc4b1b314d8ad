package com.fenletra.common.repository.impl

import com.fenletra.common.model.base.BaseModel
import com.fenletra.data.proto.api.PBMatchDetailResp
import gd.g_2

class MatchDetailResultCollector(private val downstream: g_2<Any?>) : g_2<PBMatchDetailResp> {
    /**
     * Wraps each detail response with onSuccess before passing it on.
     */
    override suspend fun emit(value: PBMatchDetailResp) {
        downstream.emit(BaseModel.onSuccess(value))
    }
}
