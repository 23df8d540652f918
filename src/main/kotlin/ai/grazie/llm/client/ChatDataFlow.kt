/*
 * Turns a server-sent event flow into a flow of data strings, collecting the source anew on every
 * collect through a fresh ChatDataCollector.
 */
package ai.grazie.llm.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ai.grazie.model.cloud.sse.ServerSentEvent

public class ChatDataFlow(
    private val source: Flow<ServerSentEvent>
): Flow<String> {
    public override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(ChatDataCollector(collector))
    }
}
