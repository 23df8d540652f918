package ai.grazie.llm.services

import ai.grazie.llm.utils.transformation.toLLMConfig
import ai.grazie.model.llm.chat.metadata.LlmRequestContext
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.parameters.LLMConfig
import ai.grazie.utils.attributes.Attributes
import kotlinx.coroutines.flow.Flow

/**
 * Deprecated overloads convert Attributes with toLLMConfig and delegate, so implementers supply
 * only the LLMConfig variant. Defaults are LLMConfig.default() and LlmRequestContext.EMPTY.
 */
public interface LLMChatService : WithLLMProfile {
    /**
     * Makes a request to LLM to continue the given [chat].
     *
     * @param [chat] for which to continue.
     * @param [parameters] attributes for a model.
     * @return response data in a form of a flow of [LLMStreamData]s.
     */
    @Deprecated("Do not use Attributes when performing model requests")
    public suspend fun chat(chat: LLMChat, parameters: Attributes, requestContext: LlmRequestContext = LlmRequestContext.EMPTY): Flow<LLMStreamData> =
        chat(chat, parameters.toLLMConfig(), requestContext)

    /**
     * Makes a request to LLM to continue the given [chat].
     *
     * @param [chat] for which to continue.
     * @param [config] LLM config for the model.
     * @return response data in a form of a flow of [LLMStreamData]s.
     */
    public suspend fun chat(chat: LLMChat, config: LLMConfig = LLMConfig.default(), requestContext: LlmRequestContext = LlmRequestContext.EMPTY): Flow<LLMStreamData>
}
