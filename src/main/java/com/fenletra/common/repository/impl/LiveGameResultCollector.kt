/*
 * Adapts a collector of BaseModel results so it accepts raw live-match responses, wrapping each
 * one as a success before passing it on.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.model.base.BaseModel
import com.fenletra.data.proto.api.PBMatchLiveResp
import kotlinx.coroutines.flow.FlowCollector

internal class LiveGameResultCollector(
    private val flowCollector: FlowCollector<BaseModel<PBMatchLiveResp>>
) : FlowCollector<PBMatchLiveResp> {
    override suspend fun emit(value: PBMatchLiveResp) {
        flowCollector.emit(BaseModel.onSuccess(value))
    }
}
