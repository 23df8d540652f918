/*
 * Turns a flow of server-sent events into a flow of their data strings; each collect call runs the
 * upstream once through the data collector.
 */
package ai.grazie.llm.client

import ai.grazie.model.cloud.sse.ServerSentEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SuspendableLLMClientTasksExecuteSseDataFlow(
    private val upstream: Flow<ServerSentEvent>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Map each SSE event to its data
        return upstream.collect(SuspendableLLMClientTasksExecuteSseDataCollector(collector))
    }
}
