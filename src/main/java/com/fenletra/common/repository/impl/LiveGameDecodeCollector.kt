package com.fenletra.common.repository.impl

import com.fenletra.common.proto.api.PBResponse
import com.fenletra.data.proto.api.PBMatchLiveResp
import gd.g_2
import re.o0_2

class LiveGameDecodeCollector<T>(private val downstream: g_2<T>) : g_2<T> {
    override suspend fun emit(value: T) {
        value as o0_2<*>
        // Throws if b is null or not a PBResponse; only body.data is parsed.
        val body = value.b!! as PBResponse
        downstream.emit(PBMatchLiveResp.parseFrom(body.data) as T)
    }
}
