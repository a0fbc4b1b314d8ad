/*
 * Maps the source's Responses to PBBodySignatureResp by collecting the source through a
 * PageBSMapCollector that wraps the caller's collector. Nothing runs until collect is called, and
 * each collect collects the source again.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.proto.api.PBResponse
import com.fenletra.data.proto.api.PBBodySignatureResp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import retrofit2.Response

internal class PageBSMapFlow(
    private val source: Flow<Response<PBResponse>>
): Flow<PBBodySignatureResp> {

    override suspend fun collect(
        collector: FlowCollector<PBBodySignatureResp>
    ) {
        source.collect(PageBSMapCollector(collector))
    }
}
