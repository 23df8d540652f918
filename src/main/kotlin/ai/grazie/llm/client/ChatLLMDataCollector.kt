package ai.grazie.llm.client

import ai.grazie.llm.api.ChatAPI
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEEvent
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEExceptionEvent
import ai.grazie.model.cloud.sse.continuous.Data
import kotlinx.coroutines.flow.FlowCollector

public class ChatLLMDataCollector(
    private val downstream: FlowCollector<ChatAPI.Stream.V5.LLMData>,
    private val companion: ContinuousSSEEvent.Companion
): FlowCollector<ContinuousSSEEvent> {
    public override suspend fun emit(value: ContinuousSSEEvent) {
        // Exception events are thrown as themselves, ending the collection. A Data event that
        // does not carry an LLMData fails the cast.
        when (value) {
            is Data -> downstream.emit(value.data as ChatAPI.Stream.V5.LLMData)
            is ContinuousSSEExceptionEvent.Error -> throw value
            is ContinuousSSEExceptionEvent.Cancellation -> throw value
            is ContinuousSSEExceptionEvent.Timeout -> throw value
        }
    }
}
