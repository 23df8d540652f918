/*
 * Wraps an LLMData flow so each collect runs the source through a ChatMappedCollector, yielding
 * stream text and function-call values in source order.
 */
package ai.grazie.llm.client

import ai.grazie.llm.api.ChatAPI
import ai.grazie.model.llm.data.stream.LLMStreamData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class ChatMappedFlow(
    private val source: Flow<ChatAPI.Stream.V5.LLMData>
): Flow<LLMStreamData> {
    public override suspend fun collect(collector: FlowCollector<LLMStreamData>) {
        source.collect(ChatMappedCollector(collector))
    }
}
