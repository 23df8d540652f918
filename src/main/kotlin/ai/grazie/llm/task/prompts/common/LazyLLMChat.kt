/*
 * Calls the chat supplier only when messages is first read, then reuses that same array.
 */
package ai.grazie.llm.task.prompts.common

import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatMessage

public class LazyLLMChat(private val chat: () -> LLMChat) {
    public val messages: Array<LLMChatMessage> by lazy { chat().messages }
}
