package ai.grazie.llm.task.prompts.common.utils

import ai.grazie.llm.task.prompts.common.IntermediateChat
import ai.grazie.llm.task.prompts.common.IntermediateMessage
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
