package ai.grazie.llm.task.prompts.common.utils.trimming

import ai.grazie.llm.task.prompts.common.IntermediateChat
import ai.grazie.llm.task.prompts.common.utils.IntermediateChatConverter
import ai.grazie.llm.task.prompts.common.utils.contentAsString
import ai.grazie.utils.attributes.Attributes

/**
 * Trims a prompt so that it fits into the model's limit of [LLMTrimInfo]; without trim info the chat is
 * returned as is.
 */
public interface LLMPromptTrimmer {
    public suspend fun trim(chat: IntermediateChat, attributes: Attributes, trimInfo: LLMTrimInfo?): IntermediateChat
}

/**
 * Tokens of the converted chat with the functions of [attributes], less the limit: positive when the chat
 * does not fit.
 */
internal suspend fun countDiff(chat: IntermediateChat, attributes: Attributes, trimInfo: LLMTrimInfo, allowOptions: Boolean): Int =
    trimInfo.tokenCounter.countContextTokens(IntermediateChatConverter.convert(chat, allowOptions), attributes) - trimInfo.limit

/**
 * Tokens the chat costs beyond the tokens of its messages' contents (roles, message separators).
 */
internal suspend fun additionalChatTokens(chat: IntermediateChat, trimInfo: LLMTrimInfo): Int =
    trimInfo.tokenCounter.countContextTokens(IntermediateChatConverter.convert(chat), Attributes.empty) -
            chat.messages.sumOf { trimInfo.tokenCounter.count(it.content.contentAsString()) }
