/*
 * Wraps a flow of strings so that collecting it yields one parsed ContinuousSSEEvent per string;
 * the serializer and JSON are handed unchanged to a new ChatEventCollector on each collect.
 */
package ai.grazie.llm.client

import ai.grazie.model.cloud.sse.continuous.ContinuousSSEEvent
import ai.grazie.utils.json.JSON
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.KSerializer

public class ChatEventFlow(
    private val source: Flow<String>,
    private val serializer: KSerializer<*>,
    private val json: JSON
): Flow<ContinuousSSEEvent> {
    public override suspend fun collect(collector: FlowCollector<ContinuousSSEEvent>) {
        source.collect(ChatEventCollector(collector, serializer, json))
    }
}
