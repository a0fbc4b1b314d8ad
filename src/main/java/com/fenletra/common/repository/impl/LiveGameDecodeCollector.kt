package com.fenletra.common.repository.impl

import com.fenletra.common.proto.api.PBResponse
import com.fenletra.data.proto.api.PBMatchLiveResp
import kotlinx.coroutines.flow.FlowCollector
import retrofit2.Response

class LiveGameDecodeCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        value as Response<*>
        // Throws if body() is null or not a PBResponse; only body.data is parsed.
        val body = value.body()!! as PBResponse
        downstream.emit(PBMatchLiveResp.parseFrom(body.data) as T)
    }
}
