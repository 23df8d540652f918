/*
 * Maps each LLMData to the model's stream types: Content becomes LLMStreamText with its content,
 * and FunctionCall becomes LLMStreamFunctionCall with its name and content.
 */
package ai.grazie.llm.client

import ai.grazie.llm.api.ChatAPI
import ai.grazie.llm.api.ChatAPI.Stream.V5.LLMData
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import ai.grazie.model.llm.data.stream.LLMStreamText
import kotlinx.coroutines.flow.FlowCollector

public class ChatMappedCollector(
    private val downstream: FlowCollector<LLMStreamData>
): FlowCollector<ChatAPI.Stream.V5.LLMData> {
    public override suspend fun emit(value: ChatAPI.Stream.V5.LLMData) {
        // The when is an expression, so it must be exhaustive; a further LLMData subtype must get
        // a branch here before this compiles.
        val data: LLMStreamData = when (value) {
            is LLMData.Content -> LLMStreamText(value.content)
            is LLMData.FunctionCall -> LLMStreamFunctionCall(value.name, value.content)
        }
        downstream.emit(data)
    }
}
