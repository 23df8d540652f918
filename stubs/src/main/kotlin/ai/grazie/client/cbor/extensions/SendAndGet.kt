// Replacement for outside code: a request/response call with CBOR bodies.
package ai.grazie.client.cbor.extensions

import ai.grazie.client.common.cloud.CloudEndpoint
import ai.grazie.client.common.cloud.SuspendableCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.cbor.Cbor

@OptIn(ExperimentalSerializationApi::class)
suspend fun <Req, Resp> SuspendableCloudClient.sendAndGet(api: CloudEndpoint<Req, Resp>, request: Req): Resp =
    withContext(Dispatchers.IO) {
        val answer = send(api.path, Cbor.encodeToByteArray(api.request, request), "application/cbor").use { it.readBytes() }
        Cbor.decodeFromByteArray(api.response, answer)
    }
