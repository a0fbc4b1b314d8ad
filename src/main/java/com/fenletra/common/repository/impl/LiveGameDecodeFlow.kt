/*
 * Wraps an upstream flow so each Retrofit response reaches the collector parsed as a
 * PBMatchLiveResp.
 */
package com.fenletra.common.repository.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LiveGameDecodeFlow(
    private val upstream: Flow<Any?>
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect(LiveGameDecodeCollector(collector))
    }
}
