/*
 * Narrows a ContinuousSSEEvent flow to LLMData by collecting the source through a
 * ChatLLMDataCollector, which emits Data payloads and throws exception events, ending the
 * collection.
 */
package ai.grazie.llm.client

import ai.grazie.llm.api.ChatAPI
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class ChatLLMDataFlow(
    private val source: Flow<ContinuousSSEEvent>,
    private val companion: ContinuousSSEEvent.Companion
): Flow<ChatAPI.Stream.V5.LLMData> {
    public override suspend fun collect(collector: FlowCollector<ChatAPI.Stream.V5.LLMData>) {
        source.collect(ChatLLMDataCollector(collector, companion))
    }
}
