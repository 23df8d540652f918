/*
 * Parses each incoming string into a ContinuousSSEEvent with the serializer and JSON settings it
 * was built with, then forwards the event downstream in the order the strings arrived.
 */
package ai.grazie.llm.client

import ai.grazie.model.cloud.sse.continuous.ContinuousSSEEvent
import ai.grazie.model.cloud.sse.continuous.parse
import ai.grazie.utils.json.JSON
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.KSerializer

public class ChatEventCollector(
    private val downstream: FlowCollector<ContinuousSSEEvent>,
    private val serializer: KSerializer<*>,
    private val json: JSON
): FlowCollector<String> {
    public override suspend fun emit(value: String) {
        downstream.emit(ContinuousSSEEvent.parse(value, serializer, json))
    }
}
