/*
 * Forwards only the data field of each server-sent event to a string collector, keeping arrival
 * order and emitting once per event.
 */
package ai.grazie.llm.client

import ai.grazie.model.cloud.sse.ServerSentEvent
import kotlinx.coroutines.flow.FlowCollector

class SuspendableLLMClientTasksExecuteSseDataCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<ServerSentEvent> {
    override suspend fun emit(value: ServerSentEvent) {
        // Extract data from SSE event
        return downstream.emit(value.data)
    }
}
