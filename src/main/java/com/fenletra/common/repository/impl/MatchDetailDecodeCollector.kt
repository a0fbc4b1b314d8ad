/*
 * Parses the data bytes of each upstream Retrofit Response of PBResponse body as PBMatchDetailResp
 * and emits the result downstream; a null body throws and ends collection.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.proto.api.PBResponse
import com.fenletra.data.proto.api.PBMatchDetailResp
import kotlinx.coroutines.flow.FlowCollector
import retrofit2.Response

class MatchDetailDecodeCollector(private val collector: FlowCollector<PBMatchDetailResp>) :
    FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        (value as Response<PBResponse>).body()!!.let {
            collector.emit(PBMatchDetailResp.parseFrom(it.data))
        }
    }
}
