/*
 * Parses each incoming string into a continuous event, using the given serializer and JSON
 * configuration, and passes it on, so parsing happens only as upstream text arrives.
 */
package ai.grazie.llm.client

import ai.grazie.model.cloud.sse.continuous.ContinuousSSEEvent
import ai.grazie.model.cloud.sse.continuous.parse
import ai.grazie.utils.json.JSON
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.KSerializer

class SuspendableLLMClientTasksExecuteSseParseCollector(
    private val downstream: FlowCollector<ContinuousSSEEvent>,
    private val serializer: KSerializer<*>,
    private val json: JSON,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Parse JSON into ContinuousSSEEvent
        val event = ContinuousSSEEvent.parse(
            value,
            serializer,
            json
        )

        // One event is emitted per string, in the same order as the strings.
        downstream.emit(event)
    }
}
