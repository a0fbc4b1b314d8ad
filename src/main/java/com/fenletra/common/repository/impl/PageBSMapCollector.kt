/*
 * Decodes each Retrofit response's body data as PBBodySignatureResp and passes it on to
 * downstream. The response body must be non-null, as the code asserts it.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.proto.api.PBResponse
import com.fenletra.data.proto.api.PBBodySignatureResp
import kotlinx.coroutines.flow.FlowCollector
import retrofit2.Response

internal class PageBSMapCollector(
    private val downstream: FlowCollector<PBBodySignatureResp>,
): FlowCollector<Response<PBResponse>> {

    override suspend fun emit(value: Response<PBResponse>) {
        val bs = PBBodySignatureResp.parseFrom(value.body()!!.data)
        downstream.emit(bs)
    }
}
