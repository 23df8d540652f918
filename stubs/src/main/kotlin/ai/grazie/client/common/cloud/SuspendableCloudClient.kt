// Replacement for outside code: a client of the cloud's routes, streaming their server-sent events.
package ai.grazie.client.common.cloud

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion
import ai.grazie.model.cloud.sse.ServerSentEvent
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEEvent
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEExceptionEvent
import ai.grazie.model.cloud.sse.continuous.Data
import ai.grazie.model.cloud.sse.continuous.parse
import ai.grazie.utils.json.JSON
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import java.io.InputStream

open class SuspendableCloudClient(
    private val url: String,
    private val auth: AuthType,
    private val client: SuspendableHTTPClient,
    protected val json: JSON,
    private val authVersion: AuthVersion,
) {
    internal suspend fun send(path: String, body: ByteArray, contentType: String): InputStream = client.post(
        url + path, body,
        mapOf("Content-Type" to contentType, "Grazie-Auth-Type" to auth.name, "Grazie-Auth-Version" to authVersion.name),
    )

    /** The raw events of [api]'s answer to a JSON [request]. */
    protected fun <Req> receiveSSE(api: CloudEndpoint<Req, *>, request: Req): Flow<ServerSentEvent> = flow {
        send(api.path, json.string(api.request, request).encodeToByteArray(), "application/json").bufferedReader().useLines { lines ->
            val data = mutableListOf<String>()
            for (line in lines) when {
                // Under the SSE standard a bare `data` line with no colon adds an empty data line;
                // this stub skips it, and it reads no field but data.
                line.startsWith("data:") -> data += line.removePrefix("data:").removePrefix(" ")
                line.isEmpty() && data.isNotEmpty() -> emit(ServerSentEvent(data.joinToString("\n"))).also { data.clear() }
            }
        }
    }.flowOn(Dispatchers.IO)

    /** The payloads of [api]'s answer; an exception event ends the flow thrown. */
    @Suppress("UNCHECKED_CAST")
    protected fun <Req, Resp> receiveContinuousSSE(api: CloudEndpoint<Req, Resp>, request: Req): Flow<Resp> =
        receiveSSE(api, request).map {
            when (val event = ContinuousSSEEvent.parse(it.data, api.response, json)) {
                is ContinuousSSEExceptionEvent -> throw event
                is Data -> event.data as Resp
            }
        }
}
