package ai.grazie.llm.task.prompts.common.utils

import ai.grazie.llm.task.prompts.common.IntermediateChat
import ai.grazie.llm.task.prompts.common.IntermediateMessage
import ai.grazie.llm.task.prompts.common.IntermediateMessageContent
import ai.grazie.llm.task.prompts.common.IntermediateSingleMessageContent
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage
import ai.grazie.model.llm.chat.v5.LLMChatFunctionMessage
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.chat.v5.LLMChatSystemMessage
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage

/**
 * Message order is kept one to one. The first message that cannot be converted aborts the whole
 * conversion with an exception.
 */
object IntermediateChatConverter {
    /**
     * Converts [IntermediateChat] to [LLMChat].
     *
     * If the intermediate chat includes message fragments of type [IntermediateSingleMessageContent.Options],
     * according to [allowOptions] it either treat them as plain content or throw error
     *
     * @throws Exception Error while parsing [IntermediateChat]
     *
     * @param[allowOptions] Allow or disallow messages content fragments of type [IntermediateSingleMessageContent.Options]
     * @return Produced [LLMChat]
     */
    fun convert(model: IntermediateChat, allowOptions: Boolean = false): LLMChat =
        model
            .messages
            .map { message -> toLLMChatMessage(message, allowOptions) }
            .let { llmChatMessages -> LLMChat(*llmChatMessages.toTypedArray()) }

    /**
     * With allowOptions false, any Options fragment in any message throws. With it true, each
     * Options fragment contributes its first option.
     */
    private fun toLLMChatMessage(message: IntermediateMessage, allowOptions: Boolean): LLMChatMessage {
        // Used as a returned expression with no else branch, so this when must cover every
        // IntermediateMessage subtype. A new subtype fails compilation here until it is mapped. A
        // FunctionCall becomes an assistant message with null content, and its content string
        // moves into the call arguments.
        return when (message) {
            is IntermediateMessage.User -> LLMChatUserMessage(
                content = message.content.contentAsString(allowOptions)
            )

            is IntermediateMessage.System -> LLMChatSystemMessage(
                content = message.content.contentAsString(allowOptions)
            )

            is IntermediateMessage.FunctionResponse -> LLMChatFunctionMessage(
                name = message.functionName,
                content = message.content.contentAsString(allowOptions)
            )

            is IntermediateMessage.FunctionCall -> LLMChatAssistantMessage(
                content = null,
                functionCall = LLMChatAssistantMessage.FunctionCallResponse(
                    name = message.functionName,
                    arguments = message.content.contentAsString(allowOptions)
                )
            )

            is IntermediateMessage.Assistant -> LLMChatAssistantMessage(
                content = message.content.contentAsString(allowOptions)
            )
        }
    }
}

/**
 * Returns content as [String] if it possible to get it without any fails or losses
 * Otherwise throws exception
 *
 * @return matching [String] or throw [Exception]
 * @param allowOptions create String from any fragments of type [IntermediateSingleMessageContent.Options]
 */
fun IntermediateMessageContent.contentAsString(allowOptions: Boolean = false): String {
    return when (this) {
        is IntermediateMessageContent.Single -> {
            content.contentAsString(allowOptions)
        }

        is IntermediateMessageContent.Multipart -> {
            // Parts are joined with no separator, so "Hello, " and "world" give "Hello, world".
            parts
                .joinToString("") { part -> part.content.contentAsString(allowOptions) }
        }
    }
}

private fun IntermediateSingleMessageContent.contentAsString(allowOptions: Boolean): String {
    return when (this) {
        is IntermediateSingleMessageContent.Plain -> value

        is IntermediateSingleMessageContent.Options -> if (allowOptions) {
            // Only the first option is used and the rest are dropped. An empty options list throws
            // NoSuchElementException.
            options
                .first()
                .value
        } else {
            throw Exception("Failed to get String value from MessageContent.Options")
        }
    }
}

/**
 * This is the strict form. A chat holding any Options fragment throws instead of converting.
 */
fun IntermediateChat.toLLMChat(): LLMChat = IntermediateChatConverter.convert(this, allowOptions = false)
