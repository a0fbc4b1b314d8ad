package com.fenletra.common.repository.impl

import gd.f_2
import gd.g_2

class LiveGameDecodeFlow(
    private val upstream: f_2<Any?>
) : f_2<Any?> {
    override suspend fun collect(collector: g_2<Any?>) {
        // Decoding runs only while collecting; each collect re-collects upstream.
        upstream.collect(LiveGameDecodeCollector(collector))
    }
}
