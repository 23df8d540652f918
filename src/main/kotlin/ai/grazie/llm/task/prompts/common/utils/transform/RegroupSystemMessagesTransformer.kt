/*
 * Rewrites a chat so that all its system messages become one system message, with their contents
 * joined by newline parts. The non-system messages are added to the builder after it, keeping
 * their original relative order. The public extension regroupSystemMessages routes through the
 * singleton transformer.
 */
package ai.grazie.llm.task.prompts.common.utils.transform

import ai.grazie.llm.task.prompts.common.IntermediateChat
import ai.grazie.llm.task.prompts.common.IntermediateMessage

internal object RegroupSystemMessagesTransformer : IntermediateChatTransformer {

    override fun transform(chat: IntermediateChat): IntermediateChat {
        val systemMessages = chat.messages.filterIsInstance<IntermediateMessage.System>()
        val otherMessages = chat.messages.filterNot { it is IntermediateMessage.System }

        return IntermediateChat.Builder().apply {
            // With no system messages, the result has no system message at all.
            if (systemMessages.isNotEmpty()) {
                system {
                    systemMessages.forEachIndexed { index, message ->
                        messageContent(message.content)
                        // A newline goes only between contents, never after the last one.
                        if (index != systemMessages.lastIndex) {
                            single("\n")
                        }
                    }
                }
            }
            messages(otherMessages)
        }.build()
    }
}

/**
 * Transform current chat into chat with all system messages joined into the first system message
 * see: [RegroupSystemMessagesTransformer]
 */
public fun IntermediateChat.regroupSystemMessages(): IntermediateChat {
    return RegroupSystemMessagesTransformer.transform(this)
}
