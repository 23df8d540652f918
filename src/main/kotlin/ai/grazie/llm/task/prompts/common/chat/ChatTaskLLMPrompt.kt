/*
 * Renders a chat task into one IntermediateChat: it may add the chat task prompt's own messages,
 * then adds each history message after shifting the priorities of older messages against a running
 * baseline. A defining task taken from the history decides whether the prompt and earlier history
 * are dropped, and only its messages keep their system messages. The built chat is regrouped, then
 * passed to validateChat before it is returned.
 */
package ai.grazie.llm.task.prompts.common.chat

import ai.grazie.llm.task.prompts.common.IntermediateChat
import ai.grazie.llm.task.prompts.common.IntermediateMessage
import ai.grazie.llm.task.prompts.common.LLMPrompt
import ai.grazie.llm.task.prompts.common.LazyLLMChat
import ai.grazie.llm.task.prompts.common.utils.getPriority
import ai.grazie.llm.task.prompts.common.utils.lowerPriority
import ai.grazie.llm.task.prompts.common.utils.transform.regroupSystemMessages
import ai.grazie.llm.task.prompts.common.utils.validation.validateChatTaskRenderedHistory
import ai.grazie.utils.data.DataHolder

public class ChatTaskLLMPrompt public constructor(
    public val chatTaskPrompt: LLMPrompt,
    public val history: List<ChatTaskHistoryMessage>,
    public val validateChat: (IntermediateChat) -> Unit = { validateChatTaskRenderedHistory(it) }
) : LLMPrompt {
    // Computed once at construction from history; null means no defining task, and then every
    // branch below uses default handling.
    public val definingTask: DefiningTask? = history.findDefiningTask()

    override suspend fun render(parameters: DataHolder, chatHistory: LazyLLMChat?): IntermediateChat {
        // Nested chat tasks are rejected with IllegalArgumentException.
        require(chatHistory == null) {
            "Unexpected chatHistory param: Chat task must not be called within another chat task."
        }

        val historyWithShiftedPriorities = getHistoryWithShiftedPriorities()

        val chat = IntermediateChat.Builder().apply {
            // With no defining task the prompt is always rendered; otherwise the task's behavior
            // may drop it.
            if (definingTask == null || !definingTask.task.inChatTaskBehavior.dropChatTaskPrompt) {
                messages(chatTaskPrompt.render(parameters).messages)
            }

            historyWithShiftedPriorities.forEachIndexed { idx, chatTaskPromptMessage ->
                when {
                    // With dropChatHistory, entries before the defining task are skipped entirely,
                    // while later entries are still added.
                    definingTask != null && definingTask.task.inChatTaskBehavior.dropChatHistory && idx < definingTask.idx -> {}
                    definingTask != null && idx == definingTask.idx -> {
                        messages(chatTaskPromptMessage.rendered)
                    }
                    else -> {
                        // Every other entry loses its system messages, so only the prompt and the
                        // defining task contribute them.
                        messages(chatTaskPromptMessage.rendered.filterNot { it is IntermediateMessage.System })
                    }
                }
            }
        }.build().regroupSystemMessages()

        validateChat(chat)

        return chat
    }

    private fun getHistoryWithShiftedPriorities(): List<ChatTaskHistoryMessage> {
        var baselinePriority = 0

        // Reversed index of the defining task, or 0 when there is none. Example: five messages
        // with the defining task at 2 gives 4 - 2 = 2, so original entries 4, 3 and 2 keep their
        // priorities.
        val definingTaskIdxReversed = definingTask?.let { history.lastIndex - it.idx } ?: 0

        return history.reversed().mapIndexed { idx, chatTaskPromptMessage ->
            if (idx <= definingTaskIdxReversed) {
                // The baseline ends one above the highest priority among the untouched newest
                // entries.
                baselinePriority = maxOf(baselinePriority, chatTaskPromptMessage.rendered.getPriority() + 1)
                chatTaskPromptMessage
            } else {
                // Each older entry is shifted against the baseline, which then moves past that
                // entry's new maximum, so each earlier entry is shifted further.
                val (messageMaxPriority, rendered) = chatTaskPromptMessage.rendered.lowerPriority(baselinePriority)
                baselinePriority = messageMaxPriority + 1
                when (chatTaskPromptMessage) {
                    is ChatTaskHistoryMessage.Simple -> chatTaskPromptMessage.copy(rendered = rendered)
                    is ChatTaskHistoryMessage.Task -> chatTaskPromptMessage.copy(rendered = rendered)
                }
            }
        }.reversed()
    }
}
