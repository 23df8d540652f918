/*
 * Estimates token counts from text length instead of real tokenization, and hands the base class a
 * CharactersCounter that divides character count by charToToken. Context counts add up chat
 * messages and function and tool definitions. Generation counts cover streamed content, and
 * completion counts cover prefix plus suffix.
 */
package ai.grazie.llm.utils

import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.llm.chat.tool.LLMTool
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatMediaMessage
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.parameters.LLMConfig
import ai.grazie.model.llm.tokens.LLMTokenCounter
import ai.grazie.model.llm.utils.functions
import ai.grazie.model.llm.utils.tools
import ai.grazie.model.nlp.encoder.TokenCounter
import ai.grazie.utils.attributes.Attributes
import kotlin.math.roundToInt

open class ApproximationTokenCounter(charToToken: Int) :
    LLMTokenCounter(CharactersCounter(charToToken), Adjuster.none) {

    @Deprecated("Use countContextTokens(chat: LLMChat, parameters: LLMConfig) instead")
    override suspend fun countContextTokens(chat: LLMChat, parameters: Attributes): Int {
        val messageTokens = countMessages(chat.messages)
        val functionTokens = countFunctions(parameters.functions ?: emptyList())
        val toolTokens = countTools(parameters.tools ?: emptyList())

        return messageTokens + functionTokens + toolTokens
    }

    override suspend fun countContextTokens(chat: LLMChat, parameters: LLMConfig): Int {
        val messageTokens = countMessages(chat.messages)
        // Function and tool configs are converted to LLMFunction and LLMTool so both overloads
        // share the same counters, and a missing config counts as zero.
        val functionTokens = countFunctions(parameters.functionConfig?.functions?.map { it.toLLMFunction() } ?: emptyList())
        val toolTokens = countTools(parameters.toolConfig?.tools?.map { it.toLLMTool() } ?: emptyList())

        return messageTokens + functionTokens + toolTokens
    }

    override suspend fun countGenerationTokens(data: LLMStreamData): Int = count(data.content)

    private class CharactersCounter(val charToToken: Int) : TokenCounter {
        // Rounds to the nearest whole number, with halves going up: 10 characters with charToToken
        // 4 give 2.5, which counts as 3, and empty text gives 0.
        override fun count(text: String): Int = (text.length.toDouble() / charToToken).roundToInt()
    }

    /**
     * Only the two text pieces are counted, and parameters are ignored.
     */
    override suspend fun countCompletionContextTokens(prefix: String, suffix: String, parameters: LLMConfig?): Int =
        count(prefix) + count(suffix)

    /**
     * Media messages add nothing, whatever they carry.
     */
    override suspend fun count(message: LLMChatMessage): Int = when (message) {
        is LLMChatMediaMessage -> 0 // Media messages are not counted
        else -> count(message.content)
    }

    private suspend fun countMessages(messages: Array<LLMChatMessage>): Int =
        messages.sumOf { count(it) }

    /**
     * Each definition costs its name, its description and the toString form of its parameters, and
     * the method is open so subclasses can weigh them differently.
     */
    protected open fun countFunctions(functions: List<LLMFunction>): Int =
        functions.sumOf { count(it.name) + count(it.description) + count(it.parameters.toString()) }

    protected open fun countTools(tools: List<LLMTool>): Int =
        tools.sumOf { count(it.name) + count(it.description) + count(it.parameters.toString()) }
}
