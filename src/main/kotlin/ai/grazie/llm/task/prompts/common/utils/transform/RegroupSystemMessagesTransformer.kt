package ai.grazie.llm.task.prompts.common.utils.transform

import ai.grazie.llm.task.prompts.common.IntermediateChat
import ai.grazie.llm.task.prompts.common.IntermediateMessage

internal object RegroupSystemMessagesTransformer : IntermediateChatTransformer {

    /**
     * All system messages merge into one leading system message. The other messages follow in
     * their original order, so where system messages sat among them is lost.
     */
    override fun transform(chat: IntermediateChat): IntermediateChat {
        val systemMessages = chat.messages.filterIsInstance<IntermediateMessage.System>()
        val otherMessages = chat.messages.filterNot { it is IntermediateMessage.System }

        return IntermediateChat.Builder().apply {
            if (systemMessages.isNotEmpty()) {
                system {
                    systemMessages.forEachIndexed { index, message ->
                        messageContent(message.content)
                        // Newline between consecutive system messages, none after the last.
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
