package ai.grazie.llm.provider.openai.profile

import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage
import ai.grazie.model.llm.chat.v5.LLMChatFunctionMessage
import ai.grazie.model.llm.chat.v5.LLMChatMediaMessage
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.chat.v5.LLMChatSystemMessage
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.parameters.LLMConfig
import ai.grazie.model.llm.tokens.LLMTokenCounter
import ai.grazie.model.llm.utils.functions
import ai.grazie.model.nlp.encoder.TokenCounter
import ai.grazie.utils.attributes.Attributes

/**
 * Counts a chat the way OpenAI bills it: every message costs [TOKENS_PER_MESSAGE] on top of its
 * role and content (and name, for function messages), every chat [TOKENS_PER_REPLY] for priming
 * the answer, and functions the tokens of their definitions as [formatFunctions] renders them.
 */
public open class OpenAILLMTokenCounter(counter: TokenCounter) : LLMTokenCounter(counter, Adjuster.none) {
    override suspend fun count(message: LLMChatMessage): Int = TOKENS_PER_MESSAGE + when (message) {
        is LLMChatSystemMessage -> count("system") + count(message.content)
        is LLMChatUserMessage -> count("user") + count(message.content)
        is LLMChatAssistantMessage -> count("assistant") + count(message.content) +
            (message.functionCall?.let { count(it.name) + count(it.arguments) } ?: 0)
        is LLMChatFunctionMessage -> count("function") + count(message.name) + TOKENS_PER_NAME + count(message.content)
        // The image itself is billed by the provider apart from the text of the chat.
        is LLMChatMediaMessage -> count("user")
    }

    @Deprecated("Use countContextTokens(chat: LLMChat, parameters: LLMConfig) instead")
    override suspend fun countContextTokens(chat: LLMChat, parameters: Attributes): Int =
        countChat(chat, parameters.functions ?: emptyList())

    override suspend fun countContextTokens(chat: LLMChat, parameters: LLMConfig): Int =
        countChat(chat, parameters.functionConfig?.functions?.map { it.toLLMFunction() } ?: emptyList())

    override suspend fun countGenerationTokens(data: LLMStreamData): Int = count(data.content)

    /**
     * Renders function definitions as the model reads them.
     */
    protected open fun formatFunctions(functions: List<LLMFunction>): String =
        OpenAIFunctionFormat.formatFunctionDefinitions(functions)

    private suspend fun countChat(chat: LLMChat, functions: List<LLMFunction>): Int {
        val functionTokens = if (functions.isEmpty()) 0 else count(formatFunctions(functions))
        return chat.messages.sumOf { count(it) } + TOKENS_PER_REPLY + functionTokens
    }

    private companion object {
        const val TOKENS_PER_MESSAGE = 3
        const val TOKENS_PER_NAME = 1
        const val TOKENS_PER_REPLY = 3
    }
}
