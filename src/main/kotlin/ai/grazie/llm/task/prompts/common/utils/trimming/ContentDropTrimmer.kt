package ai.grazie.llm.task.prompts.common.utils.trimming

import ai.grazie.llm.task.prompts.common.IntermediateChat
import ai.grazie.llm.task.prompts.common.IntermediateMessageContent
import ai.grazie.llm.task.prompts.common.utils.replaceContent
import ai.grazie.utils.attributes.Attributes

/**
 * Trims the chat by dropping multiparts, starting from the lowest priority
 * and moving to the higher priorities after the previous ones were dropped.
 *
 * In other words, sets the limit to the lowest priority from all non-trimmed messages,
 * until meets the requirements.
 */
class ContentDropTrimmer : LLMPromptTrimmer {
    override suspend fun trim(
        chat: IntermediateChat,
        attributes: Attributes,
        trimInfo: LLMTrimInfo?,
    ): IntermediateChat {
        if (trimInfo == null) return chat

        // A non-positive countDiff counts as fitting, so nothing is dropped.
        if (countDiff(chat, attributes, trimInfo, false) <= 0) {
            return chat
        }

        // All distinct priorities from every message and part, largest first. For {1, 3, 5}, the
        // thresholds tried are 5, 3, then 1. At 3, only parts with priority 5 are dropped, so
        // larger values go first.
        val messagePriorities = chat.messages
            .map { message ->
                when (val content = message.content) {
                    is IntermediateMessageContent.Multipart -> content.parts.map { it.priority }.toSet()
                    is IntermediateMessageContent.Single -> setOf(content.priority)
                }
            }
            .flatten()
            .toSortedSet()
            .reversed()

        var newChat = IntermediateChat(chat.messages)
        var notTrimmedMessages = newChat.messages
        // Lower the priority threshold step by step until the chat fits
        for (priority in messagePriorities) {
            // Each step filters the previous step's result, so parts are only ever removed. A
            // multipart message left with no parts is removed completely.
            notTrimmedMessages = notTrimmedMessages.mapNotNull { message ->
                when (val content = message.content) {
                    is IntermediateMessageContent.Multipart -> {
                        val parts = content.parts.filter { messagePart -> messagePart.priority <= priority }
                        when {
                            parts.isEmpty() -> null
                            else -> message.replaceContent(IntermediateMessageContent.Multipart(parts))
                        }
                    }

                    is IntermediateMessageContent.Single -> if (content.priority <= priority) {
                        message
                    } else {
                        null
                    }
                }
            }

            newChat = IntermediateChat(notTrimmedMessages)
            if (countDiff(newChat, attributes, trimInfo, false) <= 0) {
                return newChat
            }
        }

        // Reached when even the smallest threshold does not fit, or when the chat has no messages.
        return newChat
    }

}
