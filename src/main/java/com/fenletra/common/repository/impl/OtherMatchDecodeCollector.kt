/*
 * Casts each upstream value to Response<PBResponse>, parses its body's data as a PBLiveMatchList
 * and emits it; a null body throws.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.proto.api.PBResponse
import com.fenletra.live.proto.api.PBLiveMatchList
import kotlinx.coroutines.flow.FlowCollector
import retrofit2.Response

class OtherMatchDecodeCollector(private val collector: FlowCollector<PBLiveMatchList>) :
    FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        (value as Response<PBResponse>).body()!!.let {
            // Undecodable bytes make parseFrom throw.
            collector.emit(PBLiveMatchList.parseFrom(it.data))
        }
    }
}
