package com.fenletra.common.repository.impl

import com.fenletra.common.model.base.BaseModel
import com.fenletra.data.proto.api.PBMatchLiveResp
import kotlinx.coroutines.flow.FlowCollector

/**
 * A failure result always has code -1 and the throwable's message, which may be null.
 */
internal class LiveGameErrorHandler(
    private val flowCollector: FlowCollector<BaseModel<PBMatchLiveResp>>
) {
    // The failure goes to the outer collector, not to the upstream one
    @Suppress("UNUSED_PARAMETER")
    suspend operator fun invoke(upstream: FlowCollector<PBMatchLiveResp>, t: Throwable) {
        flowCollector.emit(BaseModel.onFail(-1, t.message))
    }
}
