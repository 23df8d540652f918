/*
 * Pairs each chat history message with the intermediate messages rendered from it; the sealed
 * hierarchy limits entries to a task-call variant or a plain one.
 */
package ai.grazie.llm.task.prompts.common.chat

import ai.grazie.llm.task.prompts.common.IntermediateMessage
import ai.grazie.llm.task.prompts.common.LLMPromptTask
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import ai.grazie.model.task.library.v2.chat.TasksChatTaskCallMessage

public sealed class ChatTaskHistoryMessage {
    abstract val originalMessage: TasksChatMessage
    abstract val rendered: List<IntermediateMessage>

    /**
     * Narrows originalMessage to a task-call message and also carries its prompt task.
     */
    data class Task(
        override val originalMessage: TasksChatTaskCallMessage,
        override val rendered: List<IntermediateMessage>,

        val task: LLMPromptTask,
    ) : ChatTaskHistoryMessage()

    /**
     * Covers any other message, with no task attached.
     */
    data class Simple(
        override val originalMessage: TasksChatMessage,
        override val rendered: List<IntermediateMessage>,
    ) : ChatTaskHistoryMessage()
}
