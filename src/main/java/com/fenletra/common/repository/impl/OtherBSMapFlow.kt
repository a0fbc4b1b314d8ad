/*
 * Presents an HTTP response flow as a flow of parsed body signatures. Each collect gathers
 * upstream through a fresh OtherBSMapCollector, so parsing runs in the collector's coroutine.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.proto.api.PBResponse
import com.fenletra.data.proto.api.PBBodySignatureResp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import retrofit2.Response

class OtherBSMapFlow(
    private val upstream: Flow<Response<PBResponse>>
) : Flow<PBBodySignatureResp> {
    override suspend fun collect(collector: FlowCollector<PBBodySignatureResp>) {
        upstream.collect(
            OtherBSMapCollector(collector)
        )
    }
}
