// Replacement for outside code: the base of the token counters of LLM profiles.
package ai.grazie.model.llm.tokens

import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.parameters.LLMConfig
import ai.grazie.model.nlp.encoder.TokenCounter
import ai.grazie.utils.attributes.Attributes

abstract class LLMTokenCounter(private val counter: TokenCounter, private val adjuster: Adjuster) {
    /** Corrects a raw count of the tokenizer, e.g. for tokens the provider adds. */
    fun interface Adjuster {
        fun adjust(tokens: Int): Int

        companion object {
            val none = Adjuster { it }
        }
    }

    /** Tokens of a text; null counts as none. */
    fun count(text: String?): Int = if (text == null) 0 else adjuster.adjust(counter.count(text))

    abstract suspend fun count(message: LLMChatMessage): Int

    abstract suspend fun countContextTokens(chat: LLMChat, parameters: Attributes): Int

    abstract suspend fun countContextTokens(chat: LLMChat, parameters: LLMConfig): Int

    abstract suspend fun countGenerationTokens(data: LLMStreamData): Int

    open suspend fun countCompletionContextTokens(prefix: String, suffix: String, parameters: Attributes?): Int =
        count(prefix) + count(suffix)

    open suspend fun countCompletionContextTokens(prefix: String, suffix: String, parameters: LLMConfig?): Int =
        countCompletionContextTokens(prefix, suffix, null as Attributes?)
}
