/*
 * Parses the payload bytes of each HTTP response into PBBodySignatureResp and forwards the result
 * downstream. A null body throws, which ends the collection with that exception.
 */
package com.fenletra.common.repository.impl

import com.fenletra.common.proto.api.PBResponse
import com.fenletra.data.proto.api.PBBodySignatureResp
import kotlinx.coroutines.flow.FlowCollector
import retrofit2.Response

class OtherBSMapCollector(
    private val downstream: FlowCollector<PBBodySignatureResp>
) : FlowCollector<Response<PBResponse>> {
    override suspend fun emit(value: Response<PBResponse>) {
        val pbBodySignatureResp = PBBodySignatureResp.parseFrom(
            value.body()!!.data
        )
        downstream.emit(pbBodySignatureResp)
    }
}
