/*
 * Turns an exception from the other-match chain into a failed BaseModel with code -1 and the
 * exception's message, which may be null.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.model.base.BaseModel
import com.fenletra.live.proto.api.PBLiveMatchList
import kotlinx.coroutines.flow.FlowCollector

internal class OtherMatchErrorHandler(private val collector: FlowCollector<BaseModel<PBLiveMatchList>>) {
    suspend operator fun invoke(it: Throwable) {
        collector.emit(BaseModel.onFail(-1, it.message))
    }
}
