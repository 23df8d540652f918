@file:JvmName("IntermediateChatConverterKt")

package ai.grazie.llm.task.prompts.common.utils

import ai.grazie.llm.task.prompts.common.IntermediateChat
import ai.grazie.llm.task.prompts.common.IntermediateMessageContent
import ai.grazie.llm.task.prompts.common.IntermediateSingleMessageContent
import ai.grazie.model.llm.chat.v5.LLMChat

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
