/*
 * Unwraps each server-sent event into its data string and forwards it downstream, one emit per
 * event.
 */
package ai.grazie.llm.client

import ai.grazie.model.cloud.sse.ServerSentEvent
import kotlinx.coroutines.flow.FlowCollector

public class ChatDataCollector(
    private val downstream: FlowCollector<String>
): FlowCollector<ServerSentEvent> {
    public override suspend fun emit(value: ServerSentEvent) {
        downstream.emit(value.data)
    }
}
