/*
 * Turns a caught flow exception into a failure BaseModel for the outer collector.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.model.base.BaseModel
import kotlinx.coroutines.flow.FlowCollector

//失败结果发送给外层的 flow, 而不是 catch 的 collector
class MatchDetailErrorHandler(private val flowCollector: FlowCollector<Any?>) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, e: Throwable) {
        // The failure code is fixed at -1.
        flowCollector.emit(BaseModel.onFail(-1, e.message))
    }
}
